/*
 * Binds a toast layout whose root is a CardView and exposes an image and a text view. inflate
 * creates the tree detached, adds it to the parent if requested, and passes it to bind. bind looks
 * up img_toast and then tv_toast, and either builds the holder or throws naming the first missing
 * id.
 */
package com.oblebex.rider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.oblebex.rider.R;

public final class ToastBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView imgToast;

  @NonNull
  public final TextView tvToast;

  @NonNull
  public static ToastBinding inflate(@NonNull LayoutInflater inflater) {
    // This form inflates detached with no parent, so getRoot() carries no parent LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToastBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.toast, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true; a null parent throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  private ToastBinding(@NonNull CardView rootView, @NonNull ImageView imgToast,
      @NonNull TextView tvToast) {
    this.rootView = rootView;
    this.imgToast = imgToast;
    this.tvToast = tvToast;
  }

  @NonNull
  public static ToastBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.img_toast;
      ImageView imgToast = ViewBindings.findChildViewById(rootView, id);
      if (imgToast == null) {
        break missingId;
      }

      // Runs only after img_toast was found, so a missing view at this step is always reported as
      // tv_toast.
      id = R.id.tv_toast;
      TextView tvToast = ViewBindings.findChildViewById(rootView, id);
      if (tvToast == null) {
        break missingId;
      }

      // The root must be a CardView, or this cast throws ClassCastException.
      return new ToastBinding((CardView) rootView, imgToast, tvToast);
    }
    // getResourceName turns the failing id into its qualified name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
