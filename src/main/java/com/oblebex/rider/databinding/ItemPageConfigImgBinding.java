/*
 * Inflates or wraps the image item layout for page config, with a FrameLayout root over an image,
 * an edit icon and an edit view. Each inflate call ends in bind, which finds the three children in
 * order and throws on the first one missing.
 */
package com.oblebex.rider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.oblebex.rider.R;

/**
 * Binds R.layout.item_page_config_img: iv_img, iv_edit, edit_view.
 */
public final class ItemPageConfigImgBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivImg;

  @NonNull
  public final ImageView ivEdit;

  /**
   * A plain View, so bind accepts any view type under edit_view.
   */
  @NonNull
  public final View editView;

  private ItemPageConfigImgBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivImg, @NonNull ImageView ivEdit, @NonNull View editView) {
    this.rootView = rootView;
    this.ivImg = ivImg;
    this.ivEdit = ivEdit;
    this.editView = editView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPageConfigImgBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false).
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPageConfigImgBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_page_config_img, parent, false);
    // With attachToParent true, parent cannot be null; the add happens after inflation.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPageConfigImgBinding bind(@NonNull View rootView) {
    int id;
    // A break from any lookup lands after this block, with id left at the failed lookup.
    missingId: {
      id = R.id.iv_img;
      ImageView ivImg = ViewBindings.findChildViewById(rootView, id);
      if (ivImg == null) {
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

      // All three found; the root is cast to FrameLayout.
      return new ItemPageConfigImgBinding((FrameLayout) rootView, ivImg, ivEdit, editView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
