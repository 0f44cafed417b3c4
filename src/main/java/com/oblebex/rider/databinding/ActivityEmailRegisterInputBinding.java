/*
 * Gives typed access to the views of the activity_email_register_input layout: seven children
 * under a ConstraintLayout root. Both inflate overloads lead to bind, the only code that calls the
 * private constructor. bind creates a binding only after every child lookup has succeeded, so all
 * public fields are non-null and can be used directly. The fields are final, so a binding never
 * switches to another view tree.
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

public final class ActivityEmailRegisterInputBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind assigns it through an unchecked cast, so a root that is not a
   * ConstraintLayout throws ClassCastException.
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
  public final TextView tvEmailRegister;

  @NonNull
  public final TextView tvEmailTip;

  @NonNull
  public final RTextView tvRegister;

  private ActivityEmailRegisterInputBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton ibBack, @NonNull ImageView imageView, @NonNull CustomInputView inputCode,
      @NonNull CustomInputView inputPwd, @NonNull TextView tvEmailRegister,
      @NonNull TextView tvEmailTip, @NonNull RTextView tvRegister) {
    this.rootView = rootView;
    this.ibBack = ibBack;
    this.imageView = imageView;
    this.inputCode = inputCode;
    this.inputPwd = inputPwd;
    this.tvEmailRegister = tvEmailRegister;
    this.tvEmailTip = tvEmailTip;
    this.tvRegister = tvRegister;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEmailRegisterInputBinding inflate(@NonNull LayoutInflater inflater) {
    // No container is given, so the root has no parent layout params and stays detached until the
    // caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEmailRegisterInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false because inflate returns the root passed in when attaching,
    // and bind must get the inflated layout root. A given parent only provides the layout params.
    View root = inflater.inflate(R.layout.activity_email_register_input, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, since addView is called on it unchecked.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEmailRegisterInputBinding bind(@NonNull View rootView) {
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
      // The result is cast to CustomInputView on assignment, as is inputPwd below; a view of
      // another class under either ID throws ClassCastException.
      CustomInputView inputCode = ViewBindings.findChildViewById(rootView, id);
      if (inputCode == null) {
        break missingId;
      }

      id = R.id.inputPwd;
      CustomInputView inputPwd = ViewBindings.findChildViewById(rootView, id);
      if (inputPwd == null) {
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

      id = R.id.tvRegister;
      // tvRegister must be an RTextView in the layout; the assignment cast rejects any other class
      // with ClassCastException.
      RTextView tvRegister = ViewBindings.findChildViewById(rootView, id);
      if (tvRegister == null) {
        break missingId;
      }

      // Only reached after all seven lookups have found a view.
      return new ActivityEmailRegisterInputBinding((ConstraintLayout) rootView, ibBack, imageView,
          inputCode, inputPwd, tvEmailRegister, tvEmailTip, tvRegister);
    }
    // Only the first missing ID is reported. For example, if tvEmailRegister and tvRegister are
    // both absent, id is R.id.tvEmailRegister when the block breaks, and that name in
    // package:type/entry form is the one put in the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
