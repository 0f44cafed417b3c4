/*
 * Exposes the views of a privacy prompt layout rooted in a FrameLayout: a cancel image, an OK
 * RTextView and a policy text view. Callers get an instance from inflate, which inflates detached,
 * attaches on request, and then calls bind. bind looks up img_cancel, tv_ok and tv_privacy_policy
 * in that order. It stops at the first one that is absent and throws an exception carrying that
 * view's resource name.
 */
package com.oblebex.rider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.oblebex.rider.R;
import com.oblebex.rider.widget.RTextView;

public final class DialogPrivacyTipBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView imgCancel;

  @NonNull
  public final RTextView tvOk;

  @NonNull
  public final TextView tvPrivacyPolicy;

  @NonNull
  public static DialogPrivacyTipBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false. The resulting root has no parent LayoutParams until a
    // container assigns them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPrivacyTipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_privacy_tip, parent, false);
    // If attachToParent is true while parent is null, the nullable parent is dereferenced and the
    // call throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  private DialogPrivacyTipBinding(@NonNull FrameLayout rootView, @NonNull ImageView imgCancel,
      @NonNull RTextView tvOk, @NonNull TextView tvPrivacyPolicy) {
    this.rootView = rootView;
    this.imgCancel = imgCancel;
    this.tvOk = tvOk;
    this.tvPrivacyPolicy = tvPrivacyPolicy;
  }

  @NonNull
  public static DialogPrivacyTipBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.img_cancel;
      ImageView imgCancel = ViewBindings.findChildViewById(rootView, id);
      if (imgCancel == null) {
        break missingId;
      }

      id = R.id.tv_ok;
      // The result is assigned to RTextView without a check, so a view with this id but a
      // different class fails with ClassCastException rather than the missing-view message.
      RTextView tvOk = ViewBindings.findChildViewById(rootView, id);
      if (tvOk == null) {
        break missingId;
      }

      id = R.id.tv_privacy_policy;
      TextView tvPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (tvPrivacyPolicy == null) {
        break missingId;
      }

      // All three children are non-null at this point. The root cast requires a FrameLayout.
      return new DialogPrivacyTipBinding((FrameLayout) rootView, imgCancel, tvOk, tvPrivacyPolicy);
    }
    // For example, a layout that lacks only tv_privacy_policy reaches this line with id equal to
    // R.id.tv_privacy_policy.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
