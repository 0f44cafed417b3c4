/*
 * Inflates the dialog_account_exists layout and exposes four required child views as typed fields
 * beside its ConstraintLayout root. inflate delegates to bind, which resolves ivClose, tvConfirm,
 * tvTip and tvTitle in that order. It throws on the first one missing from the layout, so a
 * constructed binding never holds a null view.
 */
package com.oblebex.rider.lib_sdk_global.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.oblebex.rider.lib_sdk_global.R$id;
import com.oblebex.rider.lib_sdk_global.R$layout;
import com.oblebex.rider.widget.RTextView;

public final class DialogAccountExistsBinding implements ViewBinding {
    @NonNull
    public final ImageView ivClose;
    @NonNull
    private final ConstraintLayout rootView;
    @NonNull
    public final RTextView tvConfirm;
    @NonNull
    public final TextView tvTip;
    @NonNull
    public final TextView tvTitle;

    @NonNull
    public static DialogAccountExistsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogAccountExistsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent is never forwarded to the inflater. When it is true the root is added by
        // hand, so bind gets the dialog root rather than the parent.
        View root = inflater.inflate(R$layout.dialog_account_exists, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogAccountExistsBinding bind(@NonNull View rootView) {
        // i tracks the ID being looked up. If ivClose is found but tvConfirm is missing, i equals
        // R$id.tvConfirm and the exception names it.
        int i = R$id.ivClose;
        ImageView ivClose = ViewBindings.findChildViewById(rootView, i);
        if (ivClose != null) {
            i = R$id.tvConfirm;
            RTextView tvConfirm = ViewBindings.findChildViewById(rootView, i);
            if (tvConfirm != null) {
                i = R$id.tvTip;
                TextView tvTip = ViewBindings.findChildViewById(rootView, i);
                if (tvTip != null) {
                    i = R$id.tvTitle;
                    TextView tvTitle = ViewBindings.findChildViewById(rootView, i);
                    if (tvTitle != null) {
                        // A root that is not a ConstraintLayout fails this cast with
                        // ClassCastException.
                        return new DialogAccountExistsBinding((ConstraintLayout) rootView, ivClose, tvConfirm, tvTip, tvTitle);
                    }
                }
            }
        }
        // Any null lookup lands here with i still set to the ID that failed, and the resource name
        // is added to the message.
        String missingId = rootView.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    private DialogAccountExistsBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivClose, @NonNull RTextView tvConfirm, @NonNull TextView tvTip, @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.ivClose = ivClose;
        this.tvConfirm = tvConfirm;
        this.tvTip = tvTip;
        this.tvTitle = tvTitle;
    }
}
