/*
 * Gives typed access to the views of the activity_email_find_pwd_input layout: seven children plus
 * a ConstraintLayout root. Both inflate overloads funnel into bind, which is the only caller of
 * the private constructor. bind builds an instance only after every lookup succeeds, so any public
 * field can be used without a null check. Fields are final and assigned once, so a binding stays
 * tied to the view tree it was made from.
 */
package com.oblebex.rider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.oblebex.rider.R;
import com.oblebex.rider.widget.CustomInputView;
import com.oblebex.rider.widget.RTextView;

public final class ActivityEmailFindPwdInputBinding implements ViewBinding {
  /**
   * Returned by getRoot. It comes from an unchecked cast in bind, so a layout whose root is not a
   * ConstraintLayout fails there with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton ibBack;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final CustomInputView inputCode;

  @NonNull
  public final CustomInputView inputPwd;

  @NonNull
  public final RTextView tvConfirm;

  @NonNull
  public final TextView tvEmailRegister;

  @NonNull
  public final TextView tvEmailTip;

  private ActivityEmailFindPwdInputBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton ibBack, @NonNull ImageView imageView, @NonNull CustomInputView inputCode,
      @NonNull CustomInputView inputPwd, @NonNull RTextView tvConfirm,
      @NonNull TextView tvEmailRegister, @NonNull TextView tvEmailTip) {
    this.rootView = rootView;
    this.ibBack = ibBack;
    this.imageView = imageView;
    this.inputCode = inputCode;
    this.inputPwd = inputPwd;
    this.tvConfirm = tvConfirm;
    this.tvEmailRegister = tvEmailRegister;
    this.tvEmailTip = tvEmailTip;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEmailFindPwdInputBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the inflated root has no parent-derived layout params and
    // is not added anywhere until the caller does so.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEmailFindPwdInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned view is the layout's own root, which bind needs;
    // with attachToRoot true the inflater would return parent instead. A non-null parent still
    // lets the root take layout params matching that container.
    View root = inflater.inflate(R.layout.activity_email_find_pwd_input, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, as addView is invoked on it
      // without a check.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEmailFindPwdInputBinding bind(@NonNull View rootView) {
    // Look up each required view; the first missing one breaks out and its ID is reported.
    int id;
    missingId: {
      id = R.id.ibBack;
      ImageButton ibBack = ViewBindings.findChildViewById(rootView, id);
      if (ibBack == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.inputCode;
      // The lookup result is cast to CustomInputView on assignment, and inputPwd below is cast the
      // same way; a different view class under either ID throws ClassCastException.
      CustomInputView inputCode = ViewBindings.findChildViewById(rootView, id);
      if (inputCode == null) {
        break missingId;
      }

      id = R.id.inputPwd;
      CustomInputView inputPwd = ViewBindings.findChildViewById(rootView, id);
      if (inputPwd == null) {
        break missingId;
      }

      id = R.id.tvConfirm;
      RTextView tvConfirm = ViewBindings.findChildViewById(rootView, id);
      if (tvConfirm == null) {
        break missingId;
      }

      id = R.id.tvEmailRegister;
      TextView tvEmailRegister = ViewBindings.findChildViewById(rootView, id);
      if (tvEmailRegister == null) {
        break missingId;
      }

      id = R.id.tvEmailTip;
      TextView tvEmailTip = ViewBindings.findChildViewById(rootView, id);
      if (tvEmailTip == null) {
        break missingId;
      }

      // Only reached once all seven lookups have returned views, which is what guarantees the
      // non-null fields.
      return new ActivityEmailFindPwdInputBinding((ConstraintLayout) rootView, ibBack, imageView,
          inputCode, inputPwd, tvConfirm, tvEmailRegister, tvEmailTip);
    }
    // Reports only the first gap in lookup order. If inputCode and tvConfirm are both missing, id
    // is R.id.inputCode when the break happens, and only that resource name appears in the
    // exception. getResourceName turns the integer back into a readable package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
