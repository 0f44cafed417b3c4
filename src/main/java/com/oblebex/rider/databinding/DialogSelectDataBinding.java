/*
 * Inflates or wraps the select-data dialog layout and gives typed access to its title label and
 * the LinearLayout data_list. bind does the child lookups once, and both inflate methods route
 * through it.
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

/**
 * Binds R.layout.dialog_select_data: tv_title, data_list.
 */
public final class DialogSelectDataBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvTitle;

  /**
   * Typed as a LinearLayout, so a view of another type under data_list makes the assignment in
   * bind throw ClassCastException.
   */
  @NonNull
  public final LinearLayout dataList;

  private DialogSelectDataBinding(@NonNull LinearLayout rootView, @NonNull TextView tvTitle, @NonNull LinearLayout dataList) {
    this.rootView = rootView;
    this.tvTitle = tvTitle;
    this.dataList = dataList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSelectDataBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSelectDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent supplies layout params even when the view is not attached; attachToParent
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_select_data, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSelectDataBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.data_list;
      LinearLayout dataList = ViewBindings.findChildViewById(rootView, id);
      if (dataList == null) {
        break missingId;
      }

      return new DialogSelectDataBinding((LinearLayout) rootView, tvTitle, dataList);
    }
    // Example: if tv_title is present but data_list is not, id was last set to R.id.data_list, so
    // the exception names data_list rather than tv_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
