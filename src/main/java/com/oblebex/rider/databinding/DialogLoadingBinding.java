/*
 * Binds a loading dialog layout rooted in a RoundLinearLayout and exposes its image and message
 * text views. inflate produces the view tree and hands it to bind. bind resolves img_loading and
 * then tv_message, and either returns a holder with both or throws with the resource name of the
 * first one it cannot find. getRoot returns the root for the caller to display.
 */
package com.oblebex.rider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.oblebex.rider.R;
import com.oblebex.rider.widget.RoundLinearLayout;

public final class DialogLoadingBinding implements ViewBinding {
  @NonNull
  private final RoundLinearLayout rootView;

  @NonNull
  public final ImageView imgLoading;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public static DialogLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    // A shorthand that inflates detached, with no parent LayoutParams applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_loading, parent, false);
    if (attachToParent) {
      // This line is only reached when attachToParent is true, so a null parent throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @Override
  @NonNull
  public RoundLinearLayout getRoot() {
    return rootView;
  }

  private DialogLoadingBinding(@NonNull RoundLinearLayout rootView, @NonNull ImageView imgLoading,
      @NonNull TextView tvMessage) {
    this.rootView = rootView;
    this.imgLoading = imgLoading;
    this.tvMessage = tvMessage;
  }

  @NonNull
  public static DialogLoadingBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.img_loading;
      ImageView imgLoading = ViewBindings.findChildViewById(rootView, id);
      if (imgLoading == null) {
        break missingId;
      }

      // This lookup happens only after img_loading was found, so a failure at this step always
      // reports tv_message.
      id = R.id.tv_message;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      // The root must be a RoundLinearLayout, or the cast throws ClassCastException.
      return new DialogLoadingBinding((RoundLinearLayout) rootView, imgLoading, tvMessage);
    }
    // The id variable is always assigned before any break, so the name passed to getResourceName
    // belongs to the view that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
