package com.oblebex.rider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.oblebex.rider.R;

/**
 * Binds R.layout.dialog_bigile_transfer: iv_close, tv_wifi, tv_wifi_bg, tv_ble_bg.
 */
public final class DialogBigileTransferBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final TextView tvWifi;

  @NonNull
  public final LinearLayout tvWifiBg;

  @NonNull
  public final LinearLayout tvBleBg;

  private DialogBigileTransferBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivClose, @NonNull TextView tvWifi, @NonNull LinearLayout tvWifiBg, @NonNull LinearLayout tvBleBg) {
    this.rootView = rootView;
    this.ivClose = ivClose;
    this.tvWifi = tvWifi;
    this.tvWifiBg = tvWifiBg;
    this.tvBleBg = tvBleBg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBigileTransferBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBigileTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_bigile_transfer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBigileTransferBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.iv_close;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.tv_wifi;
      TextView tvWifi = ViewBindings.findChildViewById(rootView, id);
      if (tvWifi == null) {
        break missingId;
      }

      id = R.id.tv_wifi_bg;
      LinearLayout tvWifiBg = ViewBindings.findChildViewById(rootView, id);
      if (tvWifiBg == null) {
        break missingId;
      }

      id = R.id.tv_ble_bg;
      LinearLayout tvBleBg = ViewBindings.findChildViewById(rootView, id);
      if (tvBleBg == null) {
        break missingId;
      }

      return new DialogBigileTransferBinding((LinearLayout) rootView, ivClose, tvWifi, tvWifiBg, tvBleBg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
