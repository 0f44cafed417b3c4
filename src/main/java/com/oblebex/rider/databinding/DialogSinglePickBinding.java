/*
 * Inflates or wraps a single-wheel pick dialog layout: cancel, title and complete labels, one
 * WheelView and a label line. bind resolves all five children once in a fixed order, and both
 * inflate methods return its result, so every field is set when a binding exists.
 */
package com.oblebex.rider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.contrarywind.view.WheelView;
import com.oblebex.rider.R;

/**
 * Binds R.layout.dialog_single_pick: tv_cancel, tv_title, tv_complete, wheel, tv_label.
 */
public final class DialogSinglePickBinding implements ViewBinding {
  /**
   * The same object passed to the constructor; getRoot hands it out as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvCancel;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvComplete;

  /**
   * The one wheel in this layout; its items and listener are left to the caller.
   */
  @NonNull
  public final WheelView wheel;

  @NonNull
  public final TextView tvLabel;

  private DialogSinglePickBinding(@NonNull LinearLayout rootView, @NonNull TextView tvCancel, @NonNull TextView tvTitle, @NonNull TextView tvComplete, @NonNull WheelView wheel, @NonNull TextView tvLabel) {
    this.rootView = rootView;
    this.tvCancel = tvCancel;
    this.tvTitle = tvTitle;
    this.tvComplete = tvComplete;
    this.wheel = wheel;
    this.tvLabel = tvLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSinglePickBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the inflater builds no layout params for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSinglePickBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_single_pick, parent, false);
    // The view is added only after inflation, since the inflate call above never attaches it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSinglePickBinding bind(@NonNull View rootView) {
    int id;
    // Lookup order is tv_cancel, tv_title, tv_complete, wheel, tv_label; when several are missing,
    // the earliest in this order is the one reported.
    missingId: {
      id = R.id.tv_cancel;
      TextView tvCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_complete;
      TextView tvComplete = ViewBindings.findChildViewById(rootView, id);
      if (tvComplete == null) {
        break missingId;
      }

      id = R.id.wheel;
      WheelView wheel = ViewBindings.findChildViewById(rootView, id);
      if (wheel == null) {
        break missingId;
      }

      id = R.id.tv_label;
      TextView tvLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvLabel == null) {
        break missingId;
      }

      return new DialogSinglePickBinding((LinearLayout) rootView, tvCancel, tvTitle, tvComplete, wheel, tvLabel);
    }
    // getResourceName turns the int id back into its package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
