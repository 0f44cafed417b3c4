/*
 * Inflates the fragment_account_setting layout and binds its three required CycListItemView
 * children, plus the LinearLayout root, into final fields. bind looks up email_item, google_item
 * and password_item in order. It throws a NullPointerException naming the first one not found, so
 * the private constructor only receives non-null views.
 */
package com.oblebex.rider.lib_sdk_global.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.oblebex.rider.lib_sdk_global.R$id;
import com.oblebex.rider.lib_sdk_global.R$layout;
import com.oblebex.rider.ui.components.CycListItemView;

public final class FragmentAccountSettingBinding implements ViewBinding {
    @NonNull
    public final CycListItemView emailItem;
    @NonNull
    public final CycListItemView googleItem;
    @NonNull
    public final CycListItemView passwordItem;
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public static FragmentAccountSettingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentAccountSettingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is told not to attach; addView does that when requested, so bind receives
        // the inflated root rather than the parent.
        View root = inflater.inflate(R$layout.fragment_account_setting, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentAccountSettingBinding bind(@NonNull View rootView) {
        // Each step overwrites i before its lookup. For example, with email_item present and
        // google_item absent, the thrown message names google_item.
        int i = R$id.email_item;
        CycListItemView emailItem = ViewBindings.findChildViewById(rootView, i);
        if (emailItem != null) {
            i = R$id.google_item;
            CycListItemView googleItem = ViewBindings.findChildViewById(rootView, i);
            if (googleItem != null) {
                i = R$id.password_item;
                CycListItemView passwordItem = ViewBindings.findChildViewById(rootView, i);
                if (passwordItem != null) {
                    // The root must be a LinearLayout; otherwise this cast throws before the
                    // binding is built.
                    return new FragmentAccountSettingBinding((LinearLayout) rootView, emailItem, googleItem, passwordItem);
                }
            }
        }
        // Converts the failing numeric ID back to its resource name for the error text.
        String missingId = rootView.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }

    private FragmentAccountSettingBinding(@NonNull LinearLayout rootView, @NonNull CycListItemView emailItem, @NonNull CycListItemView googleItem, @NonNull CycListItemView passwordItem) {
        this.rootView = rootView;
        this.emailItem = emailItem;
        this.googleItem = googleItem;
        this.passwordItem = passwordItem;
    }
}
