/*
 * Inflates or wraps the text item layout of page config: a FrameLayout root with a name-and-unit
 * label, a value label, an edit icon and an edit view. Both inflate methods finish in bind, which
 * resolves the four children once in order and throws naming the first one missing.
 */
package com.oblebex.rider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.oblebex.rider.R;

/**
 * Binds R.layout.item_page_config_text: tv_name_unit, tv_value, iv_edit, edit_view.
 */
public final class ItemPageConfigTextBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView tvNameUnit;

  @NonNull
  public final TextView tvValue;

  @NonNull
  public final ImageView ivEdit;

  /**
   * Declared as View, so bind does not check its class.
   */
  @NonNull
  public final View editView;

  private ItemPageConfigTextBinding(@NonNull FrameLayout rootView, @NonNull TextView tvNameUnit, @NonNull TextView tvValue, @NonNull ImageView ivEdit, @NonNull View editView) {
    this.rootView = rootView;
    this.tvNameUnit = tvNameUnit;
    this.tvValue = tvValue;
    this.ivEdit = ivEdit;
    this.editView = editView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPageConfigTextBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to passing a null parent and false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPageConfigTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to the inflater; a non-null parent is used only for layout
    // params at this step.
    View root = inflater.inflate(R.layout.item_page_config_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPageConfigTextBinding bind(@NonNull View rootView) {
    int id;
    // If tv_value is missing, id stays R.id.tv_value after the break, so the message names
    // tv_value even when later views are missing too.
    missingId: {
      id = R.id.tv_name_unit;
      TextView tvNameUnit = ViewBindings.findChildViewById(rootView, id);
      if (tvNameUnit == null) {
        break missingId;
      }

      id = R.id.tv_value;
      TextView tvValue = ViewBindings.findChildViewById(rootView, id);
      if (tvValue == null) {
        break missingId;
      }

      id = R.id.iv_edit;
      ImageView ivEdit = ViewBindings.findChildViewById(rootView, id);
      if (ivEdit == null) {
        break missingId;
      }

      id = R.id.edit_view;
      View editView = ViewBindings.findChildViewById(rootView, id);
      if (editView == null) {
        break missingId;
      }

      // All four lookups succeeded; the root must be a FrameLayout for the cast.
      return new ItemPageConfigTextBinding((FrameLayout) rootView, tvNameUnit, tvValue, ivEdit, editView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
