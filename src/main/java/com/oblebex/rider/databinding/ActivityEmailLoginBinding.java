/*
 * Gives typed access to the views of the activity_email_login layout: eight children plus the
 * ConstraintLayout root. inflate builds the view tree and hands its root to bind, which searches
 * for each ID in a fixed order. The private constructor is called only after every lookup
 * succeeds, so a returned binding has all fields non-null. Because the fields are final, one
 * binding always refers to the same view objects.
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

public final class ActivityEmailLoginBinding implements ViewBinding {
  /**
   * Read through getRoot only. bind fills it with an unchecked cast, so a root of any other class
   * throws ClassCastException during binding.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton ibBack;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final CustomInputView inputEmail;

  @NonNull
  public final CustomInputView inputPwd;

  @NonNull
  public final TextView tvEmailRegister;

  @NonNull
  public final TextView tvEmailTip;

  @NonNull
  public final RTextView tvLogin;

  @NonNull
  public final TextView tvPwdForget;

  private ActivityEmailLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton ibBack, @NonNull ImageView imageView,
      @NonNull CustomInputView inputEmail, @NonNull CustomInputView inputPwd,
      @NonNull TextView tvEmailRegister, @NonNull TextView tvEmailTip, @NonNull RTextView tvLogin,
      @NonNull TextView tvPwdForget) {
    this.rootView = rootView;
    this.ibBack = ibBack;
    this.imageView = imageView;
    this.inputEmail = inputEmail;
    this.inputPwd = inputPwd;
    this.tvEmailRegister = tvEmailRegister;
    this.tvEmailTip = tvEmailTip;
    this.tvLogin = tvLogin;
    this.tvPwdForget = tvPwdForget;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEmailLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Nothing is attached and no container layout params are applied, so whoever calls this must
    // put getRoot() into a window or parent view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEmailLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Uses false for attachToRoot so inflate returns the layout root itself; with true it would
    // return parent and bind would look up children from there. parent, when given, is used only
    // to generate layout params for the root.
    View root = inflater.inflate(R.layout.activity_email_login, parent, false);
    if (attachToParent) {
      // Attaching here needs a non-null parent; a null parent with attachToParent true throws
      // NullPointerException from this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEmailLoginBinding bind(@NonNull View rootView) {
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

      id = R.id.inputEmail;
      // The generic lookup is cast to CustomInputView on assignment, and inputPwd is cast the same
      // way; a wrong view class under either ID throws ClassCastException instead of taking the
      // break.
      CustomInputView inputEmail = ViewBindings.findChildViewById(rootView, id);
      if (inputEmail == null) {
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

      id = R.id.tvLogin;
      // Unlike the other text views here, tvLogin is cast to RTextView, so the layout must use
      // that class for this ID.
      RTextView tvLogin = ViewBindings.findChildViewById(rootView, id);
      if (tvLogin == null) {
        break missingId;
      }

      id = R.id.tvPwdForget;
      TextView tvPwdForget = ViewBindings.findChildViewById(rootView, id);
      if (tvPwdForget == null) {
        break missingId;
      }

      // Only reached after all eight lookups returned a view.
      return new ActivityEmailLoginBinding((ConstraintLayout) rootView, ibBack, imageView,
          inputEmail, inputPwd, tvEmailRegister, tvEmailTip, tvLogin, tvPwdForget);
    }
    // The error names only the first missing view in lookup order. For example, with inputPwd and
    // tvPwdForget both absent, id equals R.id.inputPwd at the break, so only that name appears.
    // getResourceName gives it in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
