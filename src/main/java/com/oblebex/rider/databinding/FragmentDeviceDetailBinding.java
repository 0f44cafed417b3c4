/*
 * Binds the views of the fragment_device_detail layout to typed, final fields so callers can reach
 * each one without repeated lookups. Callers either inflate the layout through one of the two
 * inflate methods, which both end in bind, or pass a view already holding that layout straight to
 * bind. bind looks up every required view under the root by its resource id. Only when all of them
 * are found does it call the private constructor, which stores each reference once; otherwise a
 * NullPointerException names the first id that was absent. After that the binding keeps no other
 * state, and getRoot hands back the root ConstraintLayout.
 */
package com.oblebex.rider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.oblebex.rider.R;
import com.oblebex.rider.widget.BatteryContainerView;
import com.oblebex.rider.widget.RTextView;

/**
 * Holds one reference per required view of the layout, plus the root. Every instance comes from
 * bind, so all fields are set exactly once and are non-null for the binding's lifetime. Adding,
 * renaming or retyping a view in the layout means the matching field, constructor parameter and
 * lookup in bind must all agree with it, or bind fails at run time.
 */
public final class FragmentDeviceDetailBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot. It is typed as ConstraintLayout because bind casts
   * the root it receives to that class, and a layout whose top element is another type makes that
   * cast throw ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each field's type is checked when bind assigns the lookup result, so the view with this id in
   * the layout must be an ImageView or a subclass of it.
   */
  @NonNull
  public final ImageView arrowSettings;

  /**
   * Typed to the app's own BatteryContainerView, so the layout element with id battery_view must
   * be that class or a subclass for bind to succeed.
   */
  @NonNull
  public final BatteryContainerView batteryView;

  /**
   * Held as a plain View, so a widget of any type with id beta_divider is accepted; callers get
   * only View methods on it without a cast of their own.
   */
  @NonNull
  public final View betaDivider;

  @NonNull
  public final ImageView imgAdd;

  @NonNull
  public final ImageView imgBindAnt;

  @NonNull
  public final ImageView imgDevice;

  @NonNull
  public final ImageView imgDeviceBg;

  @NonNull
  public final ImageView imgFirmwareUpdate;

  @NonNull
  public final ImageView imgFitRecords;

  @NonNull
  public final ImageView imgLoading;

  @NonNull
  public final ImageView imgMenu;

  @NonNull
  public final ImageView imgPositionSync;

  /**
   * Typed as LottieAnimationView, giving callers that class's animation methods directly; the
   * element with this id in the layout must be of that class.
   */
  @NonNull
  public final LottieAnimationView imgSearchAnimation;

  @NonNull
  public final ImageView imgSettings;

  @NonNull
  public final ImageView imgShadow;

  @NonNull
  public final ImageView imgStatus;

  @NonNull
  public final ImageView ivRecordLoading;

  @NonNull
  public final ImageView ivWifi;

  @NonNull
  public final ImageView ivWifiArrow;

  @NonNull
  public final LinearLayout llAntDeviceBind;

  @NonNull
  public final LinearLayout llHardwareSoftware;

  @NonNull
  public final LinearLayout llMenu;

  @NonNull
  public final LinearLayout llMenu2;

  @NonNull
  public final LinearLayout llNewFeature;

  @NonNull
  public final LinearLayout llPositionSync;

  @NonNull
  public final LinearLayout llRecord;

  @NonNull
  public final LinearLayout llSettings;

  @NonNull
  public final LinearLayout llWifi;

  /**
   * Like betaDivider and timeDivider, held as a plain View, so the lookup in bind accepts any
   * widget type with id new_version_notice.
   */
  @NonNull
  public final View newVersionNotice;

  @NonNull
  public final RelativeLayout rlStatus;

  @NonNull
  public final View timeDivider;

  @NonNull
  public final TextView tvBeta;

  @NonNull
  public final TextView tvBindAnt;

  @NonNull
  public final TextView tvDeviceId;

  /**
   * AppCompatTextView rather than TextView, so the element tv_device_name must be an
   * AppCompatTextView; tvUserName follows the same rule.
   */
  @NonNull
  public final AppCompatTextView tvDeviceName;

  @NonNull
  public final TextView tvFirmwareVersion;

  @NonNull
  public final TextView tvMenuOfflineMap;

  @NonNull
  public final TextView tvMenuOtherSetting;

  @NonNull
  public final TextView tvMenuPageConfig;

  @NonNull
  public final TextView tvMenuTrainCourse;

  @NonNull
  public final TextView tvPositionSync;

  /**
   * Typed to the app's RTextView; bind throws ClassCastException if the tv_reconnect element in
   * the layout is a different class.
   */
  @NonNull
  public final RTextView tvReconnect;

  @NonNull
  public final TextView tvRecord;

  @NonNull
  public final TextView tvRecords;

  @NonNull
  public final TextView tvRoadBook;

  @NonNull
  public final TextView tvSettings;

  @NonNull
  public final TextView tvShareLog;

  @NonNull
  public final TextView tvStage;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvStorage;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvUpdateFirmware;

  @NonNull
  public final TextView tvUpdateTime;

  @NonNull
  public final AppCompatTextView tvUserName;

  @NonNull
  public final TextView tvWifi;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null. The parameter order matches the single call in bind. Many parameters share a type,
   * so a swapped argument would still compile and silently point a field at the wrong view.
   */
  private FragmentDeviceDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView arrowSettings, @NonNull BatteryContainerView batteryView,
      @NonNull View betaDivider, @NonNull ImageView imgAdd, @NonNull ImageView imgBindAnt,
      @NonNull ImageView imgDevice, @NonNull ImageView imgDeviceBg,
      @NonNull ImageView imgFirmwareUpdate, @NonNull ImageView imgFitRecords,
      @NonNull ImageView imgLoading, @NonNull ImageView imgMenu, @NonNull ImageView imgPositionSync,
      @NonNull LottieAnimationView imgSearchAnimation, @NonNull ImageView imgSettings,
      @NonNull ImageView imgShadow, @NonNull ImageView imgStatus,
      @NonNull ImageView ivRecordLoading, @NonNull ImageView ivWifi, @NonNull ImageView ivWifiArrow,
      @NonNull LinearLayout llAntDeviceBind, @NonNull LinearLayout llHardwareSoftware,
      @NonNull LinearLayout llMenu, @NonNull LinearLayout llMenu2,
      @NonNull LinearLayout llNewFeature, @NonNull LinearLayout llPositionSync,
      @NonNull LinearLayout llRecord, @NonNull LinearLayout llSettings, @NonNull LinearLayout llWifi,
      @NonNull View newVersionNotice, @NonNull RelativeLayout rlStatus, @NonNull View timeDivider,
      @NonNull TextView tvBeta, @NonNull TextView tvBindAnt, @NonNull TextView tvDeviceId,
      @NonNull AppCompatTextView tvDeviceName, @NonNull TextView tvFirmwareVersion,
      @NonNull TextView tvMenuOfflineMap, @NonNull TextView tvMenuOtherSetting,
      @NonNull TextView tvMenuPageConfig, @NonNull TextView tvMenuTrainCourse,
      @NonNull TextView tvPositionSync, @NonNull RTextView tvReconnect, @NonNull TextView tvRecord,
      @NonNull TextView tvRecords, @NonNull TextView tvRoadBook, @NonNull TextView tvSettings,
      @NonNull TextView tvShareLog, @NonNull TextView tvStage, @NonNull TextView tvStatus,
      @NonNull TextView tvStorage, @NonNull TextView tvTime, @NonNull TextView tvUpdateFirmware,
      @NonNull TextView tvUpdateTime, @NonNull AppCompatTextView tvUserName,
      @NonNull TextView tvWifi) {
    // The root is stored apart from the child views because it is not looked up by id; bind passes
    // in its own argument after casting it.
    this.rootView = rootView;
    this.arrowSettings = arrowSettings;
    this.batteryView = batteryView;
    this.betaDivider = betaDivider;
    this.imgAdd = imgAdd;
    this.imgBindAnt = imgBindAnt;
    this.imgDevice = imgDevice;
    this.imgDeviceBg = imgDeviceBg;
    this.imgFirmwareUpdate = imgFirmwareUpdate;
    this.imgFitRecords = imgFitRecords;
    this.imgLoading = imgLoading;
    this.imgMenu = imgMenu;
    this.imgPositionSync = imgPositionSync;
    this.imgSearchAnimation = imgSearchAnimation;
    this.imgSettings = imgSettings;
    this.imgShadow = imgShadow;
    this.imgStatus = imgStatus;
    this.ivRecordLoading = ivRecordLoading;
    this.ivWifi = ivWifi;
    this.ivWifiArrow = ivWifiArrow;
    this.llAntDeviceBind = llAntDeviceBind;
    this.llHardwareSoftware = llHardwareSoftware;
    this.llMenu = llMenu;
    this.llMenu2 = llMenu2;
    this.llNewFeature = llNewFeature;
    this.llPositionSync = llPositionSync;
    this.llRecord = llRecord;
    this.llSettings = llSettings;
    this.llWifi = llWifi;
    this.newVersionNotice = newVersionNotice;
    this.rlStatus = rlStatus;
    this.timeDivider = timeDivider;
    this.tvBeta = tvBeta;
    this.tvBindAnt = tvBindAnt;
    this.tvDeviceId = tvDeviceId;
    this.tvDeviceName = tvDeviceName;
    this.tvFirmwareVersion = tvFirmwareVersion;
    this.tvMenuOfflineMap = tvMenuOfflineMap;
    this.tvMenuOtherSetting = tvMenuOtherSetting;
    this.tvMenuPageConfig = tvMenuPageConfig;
    this.tvMenuTrainCourse = tvMenuTrainCourse;
    this.tvPositionSync = tvPositionSync;
    this.tvReconnect = tvReconnect;
    this.tvRecord = tvRecord;
    this.tvRecords = tvRecords;
    this.tvRoadBook = tvRoadBook;
    this.tvSettings = tvSettings;
    this.tvShareLog = tvShareLog;
    this.tvStage = tvStage;
    this.tvStatus = tvStatus;
    this.tvStorage = tvStorage;
    this.tvTime = tvTime;
    this.tvUpdateFirmware = tvUpdateFirmware;
    this.tvUpdateTime = tvUpdateTime;
    this.tvUserName = tvUserName;
    this.tvWifi = tvWifi;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDeviceDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attaching, so the inflated root gets no layout params from a
    // parent and is left detached for the caller to add or use as content.
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true the parent must be non-null; otherwise parent.addView throws
   * NullPointerException after inflation has already happened.
   */
  @NonNull
  public static FragmentDeviceDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attaching is wanted. A non-null parent still
    // lets the inflater build layout params for the root from its layout_width and layout_height,
    // and the returned view stays the layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_device_detail, parent, false);
    // Attaching is done by hand afterward, so the root is added with the layout params just built
    // from the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind receives the layout's own root, never the parent, so its lookups and its
    // ConstraintLayout cast apply to the inflated tree.
    return bind(root);
  }

  /**
   * Works for any view already holding this layout, such as one inflated elsewhere. Besides the
   * NullPointerException for a missing id, it throws ClassCastException if a found view, or the
   * root itself, has a class other than the one its field expects.
   */
  @NonNull
  public static FragmentDeviceDetailBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one ends the lookup.
    int id;
    // The labeled block stands in for nested ifs: any break jumps past the return straight to the
    // error code after the block, so reaching the block's end means every lookup succeeded. id is
    // declared outside the block so it still holds the last id tried when a break fires. For
    // example, if arrowSettings and battery_view are found but beta_divider is not, id equals
    // R.id.beta_divider at the throw.
    missingId: {
      // Lookups run in the order of the constructor parameters. That order decides which id is
      // reported when several are absent, but it does not change the result when all exist.
      id = R.id.arrowSettings;
      // findChildViewById searches beneath rootView for the id. Its generic result is cast to the
      // local's type at this assignment, so a view with the right id but an unrelated class throws
      // ClassCastException here instead of taking the null break.
      ImageView arrowSettings = ViewBindings.findChildViewById(rootView, id);
      if (arrowSettings == null) {
        break missingId;
      }

      id = R.id.battery_view;
      BatteryContainerView batteryView = ViewBindings.findChildViewById(rootView, id);
      if (batteryView == null) {
        break missingId;
      }

      id = R.id.beta_divider;
      // Typed as View, so this lookup can fail only by absence, never by a class mismatch.
      View betaDivider = ViewBindings.findChildViewById(rootView, id);
      if (betaDivider == null) {
        break missingId;
      }

      id = R.id.img_add;
      ImageView imgAdd = ViewBindings.findChildViewById(rootView, id);
      if (imgAdd == null) {
        break missingId;
      }

      id = R.id.imgBindAnt;
      ImageView imgBindAnt = ViewBindings.findChildViewById(rootView, id);
      if (imgBindAnt == null) {
        break missingId;
      }

      id = R.id.img_device;
      ImageView imgDevice = ViewBindings.findChildViewById(rootView, id);
      if (imgDevice == null) {
        break missingId;
      }

      id = R.id.img_device_bg;
      ImageView imgDeviceBg = ViewBindings.findChildViewById(rootView, id);
      if (imgDeviceBg == null) {
        break missingId;
      }

      id = R.id.imgFirmwareUpdate;
      ImageView imgFirmwareUpdate = ViewBindings.findChildViewById(rootView, id);
      if (imgFirmwareUpdate == null) {
        break missingId;
      }

      id = R.id.imgFitRecords;
      ImageView imgFitRecords = ViewBindings.findChildViewById(rootView, id);
      if (imgFitRecords == null) {
        break missingId;
      }

      id = R.id.img_loading;
      ImageView imgLoading = ViewBindings.findChildViewById(rootView, id);
      if (imgLoading == null) {
        break missingId;
      }

      id = R.id.img_menu;
      ImageView imgMenu = ViewBindings.findChildViewById(rootView, id);
      if (imgMenu == null) {
        break missingId;
      }

      id = R.id.img_position_sync;
      ImageView imgPositionSync = ViewBindings.findChildViewById(rootView, id);
      if (imgPositionSync == null) {
        break missingId;
      }

      id = R.id.img_search_animation;
      // The assignment requires a LottieAnimationView; a plain ImageView with this id would fail
      // here with ClassCastException rather than reach the missing-id message.
      LottieAnimationView imgSearchAnimation = ViewBindings.findChildViewById(rootView, id);
      if (imgSearchAnimation == null) {
        break missingId;
      }

      id = R.id.imgSettings;
      ImageView imgSettings = ViewBindings.findChildViewById(rootView, id);
      if (imgSettings == null) {
        break missingId;
      }

      id = R.id.img_shadow;
      ImageView imgShadow = ViewBindings.findChildViewById(rootView, id);
      if (imgShadow == null) {
        break missingId;
      }

      id = R.id.img_status;
      ImageView imgStatus = ViewBindings.findChildViewById(rootView, id);
      if (imgStatus == null) {
        break missingId;
      }

      id = R.id.ivRecordLoading;
      ImageView ivRecordLoading = ViewBindings.findChildViewById(rootView, id);
      if (ivRecordLoading == null) {
        break missingId;
      }

      id = R.id.ivWifi;
      ImageView ivWifi = ViewBindings.findChildViewById(rootView, id);
      if (ivWifi == null) {
        break missingId;
      }

      id = R.id.ivWifiArrow;
      ImageView ivWifiArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivWifiArrow == null) {
        break missingId;
      }

      id = R.id.ll_ant_device_bind;
      LinearLayout llAntDeviceBind = ViewBindings.findChildViewById(rootView, id);
      if (llAntDeviceBind == null) {
        break missingId;
      }

      id = R.id.ll_hardware_software;
      LinearLayout llHardwareSoftware = ViewBindings.findChildViewById(rootView, id);
      if (llHardwareSoftware == null) {
        break missingId;
      }

      id = R.id.llMenu;
      LinearLayout llMenu = ViewBindings.findChildViewById(rootView, id);
      if (llMenu == null) {
        break missingId;
      }

      id = R.id.llMenu2;
      LinearLayout llMenu2 = ViewBindings.findChildViewById(rootView, id);
      if (llMenu2 == null) {
        break missingId;
      }

      id = R.id.ll_new_feature;
      LinearLayout llNewFeature = ViewBindings.findChildViewById(rootView, id);
      if (llNewFeature == null) {
        break missingId;
      }

      id = R.id.llPositionSync;
      LinearLayout llPositionSync = ViewBindings.findChildViewById(rootView, id);
      if (llPositionSync == null) {
        break missingId;
      }

      id = R.id.ll_record;
      LinearLayout llRecord = ViewBindings.findChildViewById(rootView, id);
      if (llRecord == null) {
        break missingId;
      }

      id = R.id.ll_settings;
      LinearLayout llSettings = ViewBindings.findChildViewById(rootView, id);
      if (llSettings == null) {
        break missingId;
      }

      id = R.id.llWifi;
      LinearLayout llWifi = ViewBindings.findChildViewById(rootView, id);
      if (llWifi == null) {
        break missingId;
      }

      id = R.id.new_version_notice;
      // Another View-typed lookup; like beta_divider and timeDivider, any widget class with this
      // id passes.
      View newVersionNotice = ViewBindings.findChildViewById(rootView, id);
      if (newVersionNotice == null) {
        break missingId;
      }

      id = R.id.rlStatus;
      RelativeLayout rlStatus = ViewBindings.findChildViewById(rootView, id);
      if (rlStatus == null) {
        break missingId;
      }

      id = R.id.timeDivider;
      View timeDivider = ViewBindings.findChildViewById(rootView, id);
      if (timeDivider == null) {
        break missingId;
      }

      id = R.id.tv_beta;
      TextView tvBeta = ViewBindings.findChildViewById(rootView, id);
      if (tvBeta == null) {
        break missingId;
      }

      id = R.id.tv_bind_ant;
      TextView tvBindAnt = ViewBindings.findChildViewById(rootView, id);
      if (tvBindAnt == null) {
        break missingId;
      }

      id = R.id.tv_device_id;
      TextView tvDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceId == null) {
        break missingId;
      }

      id = R.id.tv_device_name;
      AppCompatTextView tvDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceName == null) {
        break missingId;
      }

      id = R.id.tvFirmwareVersion;
      TextView tvFirmwareVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvFirmwareVersion == null) {
        break missingId;
      }

      id = R.id.tvMenuOfflineMap;
      TextView tvMenuOfflineMap = ViewBindings.findChildViewById(rootView, id);
      if (tvMenuOfflineMap == null) {
        break missingId;
      }

      id = R.id.tvMenuOtherSetting;
      TextView tvMenuOtherSetting = ViewBindings.findChildViewById(rootView, id);
      if (tvMenuOtherSetting == null) {
        break missingId;
      }

      id = R.id.tvMenuPageConfig;
      TextView tvMenuPageConfig = ViewBindings.findChildViewById(rootView, id);
      if (tvMenuPageConfig == null) {
        break missingId;
      }

      id = R.id.tvMenuTrainCourse;
      TextView tvMenuTrainCourse = ViewBindings.findChildViewById(rootView, id);
      if (tvMenuTrainCourse == null) {
        break missingId;
      }

      id = R.id.tvPositionSync;
      TextView tvPositionSync = ViewBindings.findChildViewById(rootView, id);
      if (tvPositionSync == null) {
        break missingId;
      }

      id = R.id.tv_reconnect;
      // The RTextView local makes this check stricter than the TextView lookups around it: only
      // that class or its subclasses pass.
      RTextView tvReconnect = ViewBindings.findChildViewById(rootView, id);
      if (tvReconnect == null) {
        break missingId;
      }

      id = R.id.tvRecord;
      TextView tvRecord = ViewBindings.findChildViewById(rootView, id);
      if (tvRecord == null) {
        break missingId;
      }

      id = R.id.tv_records;
      TextView tvRecords = ViewBindings.findChildViewById(rootView, id);
      if (tvRecords == null) {
        break missingId;
      }

      id = R.id.tvRoadBook;
      TextView tvRoadBook = ViewBindings.findChildViewById(rootView, id);
      if (tvRoadBook == null) {
        break missingId;
      }

      id = R.id.tvSettings;
      TextView tvSettings = ViewBindings.findChildViewById(rootView, id);
      if (tvSettings == null) {
        break missingId;
      }

      id = R.id.tvShareLog;
      TextView tvShareLog = ViewBindings.findChildViewById(rootView, id);
      if (tvShareLog == null) {
        break missingId;
      }

      id = R.id.tvStage;
      TextView tvStage = ViewBindings.findChildViewById(rootView, id);
      if (tvStage == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvStorage;
      TextView tvStorage = ViewBindings.findChildViewById(rootView, id);
      if (tvStorage == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tv_update_firmware;
      TextView tvUpdateFirmware = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateFirmware == null) {
        break missingId;
      }

      id = R.id.tvUpdateTime;
      TextView tvUpdateTime = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateTime == null) {
        break missingId;
      }

      id = R.id.tv_user_name;
      // As with tv_device_name, the element must be an AppCompatTextView or a subclass of it.
      AppCompatTextView tvUserName = ViewBindings.findChildViewById(rootView, id);
      if (tvUserName == null) {
        break missingId;
      }

      id = R.id.tvWifi;
      // Last lookup; once it passes, every required view is known to be non-null, which is what
      // the @NonNull fields rely on.
      TextView tvWifi = ViewBindings.findChildViewById(rootView, id);
      if (tvWifi == null) {
        break missingId;
      }

      // Reached only when no break fired. The cast assumes the view passed to bind is a
      // ConstraintLayout; any other class throws ClassCastException here, even though every child
      // lookup has already succeeded.
      return new FragmentDeviceDetailBinding((ConstraintLayout) rootView, arrowSettings, batteryView,
          betaDivider, imgAdd, imgBindAnt, imgDevice, imgDeviceBg, imgFirmwareUpdate, imgFitRecords,
          imgLoading, imgMenu, imgPositionSync, imgSearchAnimation, imgSettings, imgShadow,
          imgStatus, ivRecordLoading, ivWifi, ivWifiArrow, llAntDeviceBind, llHardwareSoftware,
          llMenu, llMenu2, llNewFeature, llPositionSync, llRecord, llSettings, llWifi,
          newVersionNotice, rlStatus, timeDivider, tvBeta, tvBindAnt, tvDeviceId, tvDeviceName,
          tvFirmwareVersion, tvMenuOfflineMap, tvMenuOtherSetting, tvMenuPageConfig,
          tvMenuTrainCourse, tvPositionSync, tvReconnect, tvRecord, tvRecords, tvRoadBook,
          tvSettings, tvShareLog, tvStage, tvStatus, tvStorage, tvTime, tvUpdateFirmware,
          tvUpdateTime, tvUserName, tvWifi);
    }
    // Runs only after a break. getResourceName turns the numeric id into its full resource name in
    // the form package:type/entry, so the message names the layout id rather than an integer. It
    // throws Resources.NotFoundException if these resources don't know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null keeps the method's @NonNull contract: callers never
    // receive a partly built binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
