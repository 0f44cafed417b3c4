/*
 * Inflates or wraps the device-search fragment layout, exposing a search-state label and the
 * LinearLayout device_list. Both inflate overloads delegate to bind, which finds the two children
 * once and throws if either is absent.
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
 * Binds R.layout.fragment_device_search: tv_search_state, device_list.
 */
public final class FragmentDeviceSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvSearchState;

  @NonNull
  public final LinearLayout deviceList;

  private FragmentDeviceSearchBinding(@NonNull LinearLayout rootView, @NonNull TextView tvSearchState, @NonNull LinearLayout deviceList) {
    this.rootView = rootView;
    this.tvSearchState = tvSearchState;
    this.deviceList = deviceList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDeviceSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Parent is null, so attachToParent false is the only choice that does not throw here.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDeviceSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_device_search, parent, false);
    if (attachToParent) {
      // addView puts the root last among parent's children.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDeviceSearchBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.tv_search_state;
      // Searches under rootView for the id; a null result means the layout lacks the view.
      TextView tvSearchState = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchState == null) {
        break missingId;
      }

      id = R.id.device_list;
      LinearLayout deviceList = ViewBindings.findChildViewById(rootView, id);
      if (deviceList == null) {
        break missingId;
      }

      // Both children found; the root is cast to LinearLayout, the type getRoot returns.
      return new FragmentDeviceSearchBinding((LinearLayout) rootView, tvSearchState, deviceList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so callers of inflate or bind get it without a throws clause.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
