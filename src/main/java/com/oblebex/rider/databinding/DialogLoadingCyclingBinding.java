/*
 * Wraps a layout whose FrameLayout root has no bound child views, so the holder carries only the
 * root. inflate creates the tree detached, adds it to the parent on request, and then calls bind,
 * which only checks the view and casts it.
 */
package com.oblebex.rider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.oblebex.rider.R;

public final class DialogLoadingCyclingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public static DialogLoadingCyclingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLoadingCyclingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_loading_cycling, parent, false);
    if (attachToParent) {
      // If attachToParent is true, parent must be non-null or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  private DialogLoadingCyclingBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public static DialogLoadingCyclingBinding bind(@NonNull View rootView) {
    // With no child lookups there is no id to report, so a null view is rejected with the
    // parameter name instead.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any view that is not a FrameLayout fails this cast with ClassCastException.
    return new DialogLoadingCyclingBinding((FrameLayout) rootView);
  }
}
