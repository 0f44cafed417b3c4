/*
 * Inflates the status-bar item layout, whose root is itself a TextView with no children to look
 * up, and wraps that root for getRoot.
 */
package com.oblebex.rider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.oblebex.rider.R;

/**
 * Binds R.layout.item_page_config_status_bar, a TextView with no child views.
 */
public final class ItemPageConfigStatusBarBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ItemPageConfigStatusBarBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  /**
   * The only factory: there is no one-argument inflate and no bind for an existing view.
   */
  @NonNull
  public static ItemPageConfigStatusBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_page_config_status_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // No id lookups, so no missing-view exception; the cast throws ClassCastException if the root
    // is not a TextView.
    return new ItemPageConfigStatusBarBinding((TextView) root);
  }
}
