/*
 * Gives typed access to the views of the activity_login_register layout: eight children plus a
 * ConstraintLayout root. inflate builds the tree and passes its root to bind, which checks each ID
 * in order before calling the private constructor. Every child is treated as required, including
 * the guideline and the two plain View fields, so a layout that drops any of them fails at bind
 * time. The fields are final and non-null once constructed.
 */
package com.oblebex.rider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.oblebex.rider.R;
import com.oblebex.rider.widget.RTextView;

public final class ActivityLoginRegisterBinding implements ViewBinding {
  /**
   * Accessed through getRoot. bind casts the view to ConstraintLayout, so a root of any other
   * class throws ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A Guideline is a ConstraintLayout helper, but here it is looked up like any other view and its
   * absence stops binding.
   */
  @NonNull
  public final Guideline guideline2;

  @NonNull
  public final ImageButton ibFacebookLogin;

  @NonNull
  public final ImageButton ibGoogleLogin;

  /**
   * leftView and rightView are typed only as View, so their lookups accept any view class under
   * these IDs.
   */
  @NonNull
  public final View leftView;

  @NonNull
  public final View rightView;

  @NonNull
  public final TextView tvEmailLogin;

  @NonNull
  public final RTextView tvEmailRegister;

  @NonNull
  public final TextView tvLoginSelect;

  private ActivityLoginRegisterBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline guideline2, @NonNull ImageButton ibFacebookLogin,
      @NonNull ImageButton ibGoogleLogin, @NonNull View leftView, @NonNull View rightView,
      @NonNull TextView tvEmailLogin, @NonNull RTextView tvEmailRegister,
      @NonNull TextView tvLoginSelect) {
    this.rootView = rootView;
    this.guideline2 = guideline2;
    this.ibFacebookLogin = ibFacebookLogin;
    this.ibGoogleLogin = ibGoogleLogin;
    this.leftView = leftView;
    this.rightView = rightView;
    this.tvEmailLogin = tvEmailLogin;
    this.tvEmailRegister = tvEmailRegister;
    this.tvLoginSelect = tvLoginSelect;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching; the caller must add getRoot() to a
    // hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the call returns the layout's own root, which bind needs; true
    // would return parent. parent, if given, only supplies layout params.
    View root = inflater.inflate(R.layout.activity_login_register, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here, so callers that
      // attach must pass a container.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginRegisterBinding bind(@NonNull View rootView) {
    // Look up each required view; the first missing one breaks out and its ID is reported.
    int id;
    missingId: {
      id = R.id.guideline2;
      // Cast to Guideline on assignment; a view of another class under this ID throws
      // ClassCastException rather than breaking out.
      Guideline guideline2 = ViewBindings.findChildViewById(rootView, id);
      if (guideline2 == null) {
        break missingId;
      }

      id = R.id.ibFacebookLogin;
      ImageButton ibFacebookLogin = ViewBindings.findChildViewById(rootView, id);
      if (ibFacebookLogin == null) {
        break missingId;
      }

      id = R.id.ibGoogleLogin;
      ImageButton ibGoogleLogin = ViewBindings.findChildViewById(rootView, id);
      if (ibGoogleLogin == null) {
        break missingId;
      }

      id = R.id.leftView;
      View leftView = ViewBindings.findChildViewById(rootView, id);
      if (leftView == null) {
        break missingId;
      }

      id = R.id.rightView;
      View rightView = ViewBindings.findChildViewById(rootView, id);
      if (rightView == null) {
        break missingId;
      }

      id = R.id.tvEmailLogin;
      TextView tvEmailLogin = ViewBindings.findChildViewById(rootView, id);
      if (tvEmailLogin == null) {
        break missingId;
      }

      id = R.id.tvEmailRegister;
      // Here tvEmailRegister is an RTextView, so the layout must use that class for this ID, or
      // the assignment cast fails with ClassCastException.
      RTextView tvEmailRegister = ViewBindings.findChildViewById(rootView, id);
      if (tvEmailRegister == null) {
        break missingId;
      }

      id = R.id.tvLoginSelect;
      TextView tvLoginSelect = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginSelect == null) {
        break missingId;
      }

      // Reached only after all eight lookups returned a view.
      return new ActivityLoginRegisterBinding((ConstraintLayout) rootView, guideline2,
          ibFacebookLogin, ibGoogleLogin, leftView, rightView, tvEmailLogin, tvEmailRegister,
          tvLoginSelect);
    }
    // id identifies the first missing view in lookup order. For example, if ibGoogleLogin and
    // tvLoginSelect are both absent, the break happens at R.id.ibGoogleLogin and only that
    // resource name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
