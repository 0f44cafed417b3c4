/*
 * Gives typed access to the views of the activity_email_find_pwd layout. Both inflate overloads
 * inflate that layout and pass its root to bind. bind looks up each required child by ID and calls
 * the private constructor only after all of them are found. Any instance returned therefore holds
 * the root plus six non-null child views, and since every field is final it never changes
 * afterwards.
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

public final class ActivityEmailFindPwdBinding implements ViewBinding {
  /**
   * Exposed only through getRoot. bind casts the given view to ConstraintLayout, so binding a view
   * of another class throws ClassCastException.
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

  private ActivityEmailFindPwdBinding(@NonNull ConstraintLayout rootView,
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
  public static ActivityEmailFindPwdBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is attached nowhere, so
    // the caller must place getRoot() into a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEmailFindPwdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false because with true the inflater returns the parent, not the inflated
    // root, and bind would search the wrong view; parent only supplies layout params. A true
    // attachToParent needs a non-null parent, since addView is called on it directly.
    View root = inflater.inflate(R.layout.activity_email_find_pwd, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEmailFindPwdBinding bind(@NonNull View rootView) {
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
      // The found view is cast to CustomInputView on assignment, so a view with this ID of another
      // class throws ClassCastException rather than breaking out.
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
      RTextView tvNext = ViewBindings.findChildViewById(rootView, id);
      if (tvNext == null) {
        break missingId;
      }

      return new ActivityEmailFindPwdBinding((ConstraintLayout) rootView, ibBack, imageView,
          inputEmail, tvEmailRegister, tvEmailTip, tvNext);
    }
    // id still holds the ID tried last, which is the first one missing. For example, if tvEmailTip
    // is absent the lookups stop there and the message names it in package:type/entry form, even
    // when tvNext is missing too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
