/*
 * Holds the views of an input row rooted in a RoundLinearLayout: an EditText plus delete and
 * visibility ImageButtons. inflate creates the tree without attaching, adds it to the parent on
 * request, and then calls bind. bind resolves etInput, ibDelete and ibVisible in that order and
 * throws on the first one absent. A constructed holder therefore has all three children.
 */
package com.oblebex.rider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.oblebex.rider.R;
import com.oblebex.rider.widget.RoundLinearLayout;

public final class ViewCustomInputBinding implements ViewBinding {
  @NonNull
  private final RoundLinearLayout rootView;

  @NonNull
  public final EditText etInput;

  @NonNull
  public final ImageButton ibDelete;

  @NonNull
  public final ImageButton ibVisible;

  @NonNull
  public static ViewCustomInputBinding inflate(@NonNull LayoutInflater inflater) {
    // The parentless, detached form. The caller must attach getRoot() and give it LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCustomInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_custom_input, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, since this dereferences it.
      parent.addView(root);
    }
    return bind(root);
  }

  @Override
  @NonNull
  public RoundLinearLayout getRoot() {
    return rootView;
  }

  private ViewCustomInputBinding(@NonNull RoundLinearLayout rootView, @NonNull EditText etInput,
      @NonNull ImageButton ibDelete, @NonNull ImageButton ibVisible) {
    this.rootView = rootView;
    this.etInput = etInput;
    this.ibDelete = ibDelete;
    this.ibVisible = ibVisible;
  }

  @NonNull
  public static ViewCustomInputBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.etInput;
      EditText etInput = ViewBindings.findChildViewById(rootView, id);
      if (etInput == null) {
        break missingId;
      }

      id = R.id.ibDelete;
      // The two ImageButtons have different ids, so each is checked and reported on its own.
      ImageButton ibDelete = ViewBindings.findChildViewById(rootView, id);
      if (ibDelete == null) {
        break missingId;
      }

      id = R.id.ibVisible;
      ImageButton ibVisible = ViewBindings.findChildViewById(rootView, id);
      if (ibVisible == null) {
        break missingId;
      }

      // Every child is non-null here. The root cast requires a RoundLinearLayout.
      return new ViewCustomInputBinding((RoundLinearLayout) rootView, etInput, ibDelete, ibVisible);
    }
    // For example, if etInput and ibDelete resolve but ibVisible does not, id holds R.id.ibVisible
    // and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
