/*
 * Holds a title bar layout whose root is a RelativeLayout, along with its one ImageView child,
 * returnId. Both inflate overloads inflate the layout without attaching it, add it to the parent
 * on request, and then pass the root to bind. bind looks the child up by id and either builds the
 * holder or throws with that id's resource name, so a returned instance never has a null field.
 */
package com.oblebex.rider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.oblebex.rider.R;

public final class CmccTitleLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView returnId;

  @NonNull
  public static CmccTitleLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to build LayoutParams from, so the container that
    // later receives getRoot() must supply them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CmccTitleLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so its LayoutParams can shape the root, and attaching happens
    // through the explicit addView below. Because of that, attachToParent true requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.cmcc_title_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  private CmccTitleLayoutBinding(@NonNull RelativeLayout rootView, @NonNull ImageView returnId) {
    this.rootView = rootView;
    this.returnId = returnId;
  }

  @NonNull
  public static CmccTitleLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.returnId;
      ImageView returnId = ViewBindings.findChildViewById(rootView, id);
      if (returnId == null) {
        break missingId;
      }

      // The cast assumes the layout root is a RelativeLayout. Any other root type throws
      // ClassCastException here.
      return new CmccTitleLayoutBinding((RelativeLayout) rootView, returnId);
    }
    // getResourceName returns the qualified form, so a missing returnId produces a message ending
    // in "id/returnId".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
