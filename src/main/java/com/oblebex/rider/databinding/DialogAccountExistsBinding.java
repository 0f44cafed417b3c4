/*
 * Exposes the views of a dialog layout with a ConstraintLayout root: a close image, a confirm
 * RTextView, and tip and title text views. The inflate overloads build the tree detached, add it
 * to the parent when attachToParent is true, and then defer to bind. bind resolves the children in
 * a fixed order, ivClose, tvConfirm, tvTip and tvTitle, and fails on the first one that is absent.
 * As a result, a constructed instance always has all four fields non-null.
 */
package com.oblebex.rider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.oblebex.rider.R;
import com.oblebex.rider.widget.RTextView;

public final class DialogAccountExistsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final RTextView tvConfirm;

  @NonNull
  public final TextView tvTip;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public static DialogAccountExistsBinding inflate(@NonNull LayoutInflater inflater) {
    // This is the detached, parentless form. The caller owns placing getRoot() in a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAccountExistsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_account_exists, parent, false);
    // Attaching happens before bind runs, so if a lookup then fails, the root has already been
    // added to the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  private DialogAccountExistsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView ivClose, @NonNull RTextView tvConfirm, @NonNull TextView tvTip,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.ivClose = ivClose;
    this.tvConfirm = tvConfirm;
    this.tvTip = tvTip;
    this.tvTitle = tvTitle;
  }

  @NonNull
  public static DialogAccountExistsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.ivClose;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      // A break skips every later lookup and leaves id holding this view's id, which the message
      // below uses.
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.tvConfirm;
      // findChildViewById is generic, so if the view with this id is not an RTextView, the
      // assignment throws ClassCastException instead of reaching the missing-view message.
      RTextView tvConfirm = ViewBindings.findChildViewById(rootView, id);
      if (tvConfirm == null) {
        break missingId;
      }

      id = R.id.tvTip;
      TextView tvTip = ViewBindings.findChildViewById(rootView, id);
      if (tvTip == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reaching this point means every lookup succeeded. The root must itself be a
      // ConstraintLayout for the cast to hold.
      return new DialogAccountExistsBinding((ConstraintLayout) rootView, ivClose, tvConfirm, tvTip,
          tvTitle);
    }
    // For example, if ivClose and tvConfirm resolve but tvTip does not, id still equals R.id.tvTip
    // and the message names that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
