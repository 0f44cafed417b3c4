/*
 * Inflates or wraps the auth fragment layout and gives typed access to its labels, two CycEditText
 * inputs, an RTextView action button and a container view. bind checks each id in turn and both
 * inflate methods end there, so a built binding holds every view.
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

import com.oblebex.rider.R;
import com.oblebex.rider.ui.components.CycEditText;
import com.oblebex.rider.widget.RTextView;

/**
 * Binds R.layout.fragment_auth: privacyContainer, tvTitle, tvTips, editText1, editText2, tvResetPassword, tvChangeMode, actionBtn.
 */
public final class FragmentAuthBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Kept as a plain View, so any view type under that id satisfies bind.
   */
  @NonNull
  public final View privacyContainer;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvTips;

  /**
   * editText1 and editText2 share one type; which is which comes only from their ids in the
   * layout.
   */
  @NonNull
  public final CycEditText editText1;

  @NonNull
  public final CycEditText editText2;

  @NonNull
  public final TextView tvResetPassword;

  @NonNull
  public final TextView tvChangeMode;

  /**
   * Typed as RTextView, so bind fails with ClassCastException if the layout puts a plain TextView
   * under actionBtn.
   */
  @NonNull
  public final RTextView actionBtn;

  private FragmentAuthBinding(@NonNull LinearLayout rootView, @NonNull View privacyContainer, @NonNull TextView tvTitle, @NonNull TextView tvTips, @NonNull CycEditText editText1, @NonNull CycEditText editText2, @NonNull TextView tvResetPassword, @NonNull TextView tvChangeMode, @NonNull RTextView actionBtn) {
    this.rootView = rootView;
    this.privacyContainer = privacyContainer;
    this.tvTitle = tvTitle;
    this.tvTips = tvTips;
    this.editText1 = editText1;
    this.editText2 = editText2;
    this.tvResetPassword = tvResetPassword;
    this.tvChangeMode = tvChangeMode;
    this.actionBtn = actionBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAuthBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach; the root's layout params are then left to whoever adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed on here, so the inflater only reads parent for layout params.
    View root = inflater.inflate(R.layout.fragment_auth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAuthBinding bind(@NonNull View rootView) {
    // Last id tried; read only when the block below is left through a break.
    int id;
    // The first null lookup ends the block and skips the constructor.
    missingId: {
      id = R.id.privacyContainer;
      View privacyContainer = ViewBindings.findChildViewById(rootView, id);
      if (privacyContainer == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvTips;
      TextView tvTips = ViewBindings.findChildViewById(rootView, id);
      if (tvTips == null) {
        break missingId;
      }

      id = R.id.editText1;
      CycEditText editText1 = ViewBindings.findChildViewById(rootView, id);
      if (editText1 == null) {
        break missingId;
      }

      id = R.id.editText2;
      CycEditText editText2 = ViewBindings.findChildViewById(rootView, id);
      if (editText2 == null) {
        break missingId;
      }

      id = R.id.tvResetPassword;
      TextView tvResetPassword = ViewBindings.findChildViewById(rootView, id);
      if (tvResetPassword == null) {
        break missingId;
      }

      id = R.id.tvChangeMode;
      TextView tvChangeMode = ViewBindings.findChildViewById(rootView, id);
      if (tvChangeMode == null) {
        break missingId;
      }

      id = R.id.actionBtn;
      RTextView actionBtn = ViewBindings.findChildViewById(rootView, id);
      if (actionBtn == null) {
        break missingId;
      }

      // Reached only when all eight lookups returned a view; the root must be a LinearLayout or
      // the cast throws.
      return new FragmentAuthBinding((LinearLayout) rootView, privacyContainer, tvTitle, tvTips, editText1, editText2, tvResetPassword, tvChangeMode, actionBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, if only editText2 is absent, the lookups for privacyContainer through editText1
    // pass and the message names editText2.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
