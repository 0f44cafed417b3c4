/*
 * Exposes the views of a list screen layout with a ConstraintLayout root: an add ImageButton, a
 * RecyclerView, a SmartRefreshLayout container, and two text views. The inflate overloads inflate
 * the tree detached and attach it when attachToParent is true. Both then go through bind, which
 * resolves the five children in declaration order. bind either returns a holder with every field
 * non-null or throws NullPointerException naming the first id it could not find. getRoot returns
 * the ConstraintLayout for the caller to install.
 */
package com.oblebex.rider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.oblebex.rider.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public final class FragmentRoadBookBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton ibAddRoadBook;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SmartRefreshLayout smartRefreshLayout;

  @NonNull
  public final TextView tvMyRoadBook;

  @NonNull
  public final TextView tvSearchRoadBook;

  @NonNull
  public static FragmentRoadBookBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes are not turned into LayoutParams. The container
    // that adds it must provide them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRoadBookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the parent generate matching LayoutParams, while
    // attaching stays under the attachToParent flag below.
    View root = inflater.inflate(R.layout.fragment_road_book, parent, false);
    if (attachToParent) {
      // A true flag with a null parent throws here, before any child is looked up.
      parent.addView(root);
    }
    return bind(root);
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  private FragmentRoadBookBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton ibAddRoadBook, @NonNull RecyclerView recyclerView,
      @NonNull SmartRefreshLayout smartRefreshLayout, @NonNull TextView tvMyRoadBook,
      @NonNull TextView tvSearchRoadBook) {
    this.rootView = rootView;
    this.ibAddRoadBook = ibAddRoadBook;
    this.recyclerView = recyclerView;
    this.smartRefreshLayout = smartRefreshLayout;
    this.tvMyRoadBook = tvMyRoadBook;
    this.tvSearchRoadBook = tvSearchRoadBook;
  }

  @NonNull
  public static FragmentRoadBookBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.ibAddRoadBook;
      ImageButton ibAddRoadBook = ViewBindings.findChildViewById(rootView, id);
      if (ibAddRoadBook == null) {
        break missingId;
      }

      // This lookup runs only after ibAddRoadBook was found, so a failure here names recyclerView.
      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.smartRefreshLayout;
      // The refresh container type comes from the SmartRefreshLayout library. A view with this id
      // of another type fails the assignment with ClassCastException rather than the missing-view
      // path.
      SmartRefreshLayout smartRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (smartRefreshLayout == null) {
        break missingId;
      }

      id = R.id.tvMyRoadBook;
      TextView tvMyRoadBook = ViewBindings.findChildViewById(rootView, id);
      if (tvMyRoadBook == null) {
        break missingId;
      }

      id = R.id.tvSearchRoadBook;
      TextView tvSearchRoadBook = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchRoadBook == null) {
        break missingId;
      }

      // By this point every one of the five lookups has returned non-null. The cast requires the
      // layout root to be a ConstraintLayout.
      return new FragmentRoadBookBinding((ConstraintLayout) rootView, ibAddRoadBook, recyclerView,
          smartRefreshLayout, tvMyRoadBook, tvSearchRoadBook);
    }
    // For example, with only tvSearchRoadBook absent, the last assignment to id was
    // R.id.tvSearchRoadBook, so the message names that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
