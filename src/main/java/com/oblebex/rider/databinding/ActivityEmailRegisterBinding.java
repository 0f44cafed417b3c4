/*
 * Gives typed access to the views of the activity_email_register layout. Both inflate overloads
 * inflate it and hand its root to bind. bind resolves six required children by ID before calling
 * the private constructor, so any instance returned has all fields non-null. The fields are final,
 * so the binding keeps pointing at the views from that one inflation.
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

public final class ActivityEmailRegisterBinding implements ViewBinding {
  /**
   * Available through getRoot. bind casts the incoming view to ConstraintLayout, so a differently
   * typed root throws ClassCastException.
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
  public final TextView tvEmailRegister;

  @NonNull
  public final TextView tvEmailTip;

  @NonNull
  public final RTextView tvNext;

  private ActivityEmailRegisterBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton ibBack, @NonNull ImageView imageView,
      @NonNull CustomInputView inputEmail, @NonNull TextView tvEmailRegister,
      @NonNull TextView tvEmailTip, @NonNull RTextView tvNext) {
    this.rootView = rootView;
    this.ibBack = ibBack;
    this.imageView = imageView;
    this.inputEmail = inputEmail;
    this.tvEmailRegister = tvEmailRegister;
    this.tvEmailTip = tvEmailTip;
    this.tvNext = tvNext;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEmailRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the caller is responsible for adding getRoot()
    // to a view hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEmailRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the layout's root, which bind must receive; true
    // would return parent instead. parent contributes only layout params here.
    View root = inflater.inflate(R.layout.activity_email_register, parent, false);
    if (attachToParent) {
      // Calls addView directly, so attachToParent true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEmailRegisterBinding bind(@NonNull View rootView) {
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
      CustomInputView inputEmail = ViewBindings.findChildViewById(rootView, id);
      if (inputEmail == null) {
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

      id = R.id.tvNext;
      // Cast to RTextView on assignment; a view with this ID of another class throws
      // ClassCastException, not the missing-view exception.
      RTextView tvNext = ViewBindings.findChildViewById(rootView, id);
      if (tvNext == null) {
        break missingId;
      }

      // Only reached when all six lookups succeeded.
      return new ActivityEmailRegisterBinding((ConstraintLayout) rootView, ibBack, imageView,
          inputEmail, tvEmailRegister, tvEmailTip, tvNext);
    }
    // id names the first missing view in lookup order. If ibBack is absent, the very first check
    // breaks and the message names R.id.ibBack, whatever else is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
