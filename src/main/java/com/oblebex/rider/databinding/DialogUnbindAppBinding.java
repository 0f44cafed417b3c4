/*
 * Holds the views of a dialog layout with a LinearLayout root: an icon, cancel and confirm
 * RTextViews, and description and title text views. inflate creates the tree detached, adds it to
 * the parent if asked, and then delegates to bind. bind resolves the five children one at a time
 * and throws on the first that is missing, naming its resource. A returned holder therefore has
 * every field set.
 */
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
import com.oblebex.rider.widget.RTextView;

public final class DialogUnbindAppBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivIcon;

  @NonNull
  public final RTextView tvCancel;

  @NonNull
  public final RTextView tvConfirm;

  @NonNull
  public final TextView tvDesc;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public static DialogUnbindAppBinding inflate(@NonNull LayoutInflater inflater) {
    // The detached form with no parent. The caller is responsible for placing and sizing
    // getRoot().
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUnbindAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_unbind_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so a missing child still throws even though the root is already
    // attached to parent.
    return bind(root);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  private DialogUnbindAppBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivIcon,
      @NonNull RTextView tvCancel, @NonNull RTextView tvConfirm, @NonNull TextView tvDesc,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.ivIcon = ivIcon;
    this.tvCancel = tvCancel;
    this.tvConfirm = tvConfirm;
    this.tvDesc = tvDesc;
    this.tvTitle = tvTitle;
  }

  @NonNull
  public static DialogUnbindAppBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      // The lookups run ivIcon, tvCancel, tvConfirm, tvDesc, tvTitle. If several views are absent,
      // only the first in this order is reported.
      id = R.id.ivIcon;
      ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.tvCancel;
      RTextView tvCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      id = R.id.tvConfirm;
      // The two RTextViews are separate ids, and each is checked on its own. A view of another
      // class with either id throws ClassCastException at its assignment.
      RTextView tvConfirm = ViewBindings.findChildViewById(rootView, id);
      if (tvConfirm == null) {
        break missingId;
      }

      id = R.id.tvDesc;
      TextView tvDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvDesc == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // This requires the layout root to be a LinearLayout. Any other root type makes the cast
      // throw.
      return new DialogUnbindAppBinding((LinearLayout) rootView, ivIcon, tvCancel, tvConfirm,
          tvDesc, tvTitle);
    }
    // If tvCancel is absent, id was last set to R.id.tvCancel, so the message ends in
    // "id/tvCancel" even if later views are missing too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
