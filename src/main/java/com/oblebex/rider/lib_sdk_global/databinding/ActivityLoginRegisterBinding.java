/*
 * Inflates the activity_login_register layout and collects its ten required child views, plus the
 * ConstraintLayout root, into one object of typed final fields. Both inflate overloads end in
 * bind, which looks up each child by resource ID. It reaches the private constructor only when
 * every lookup succeeds, and otherwise throws with the name of the missing ID. Callers read the
 * public fields directly and use getRoot for the view to display.
 */
package com.oblebex.rider.lib_sdk_global.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.oblebex.rider.lib_sdk_global.R$id;
import com.oblebex.rider.lib_sdk_global.R$layout;
import com.oblebex.rider.widget.RTextView;
import com.google.android.exoplayer2.ui.PlayerView;

public final class ActivityLoginRegisterBinding implements ViewBinding {
    @NonNull
    public final Guideline guideline2;
    @NonNull
    public final ImageButton ibFacebookLogin;
    @NonNull
    public final ImageButton ibGoogleLogin;
    @NonNull
    public final ImageView imgLogo;
    @NonNull
    public final View leftView;
    @NonNull
    public final View rightView;
    /**
     * Private, and exposed only through getRoot, which returns it typed as ConstraintLayout.
     */
    @NonNull
    private final ConstraintLayout rootView;
    @NonNull
    public final TextView tvEmailLogin;
    @NonNull
    public final RTextView tvEmailRegister;
    @NonNull
    public final TextView tvLoginSelect;
    @NonNull
    public final PlayerView videoView;

    /**
     * Delegates with a null parent and attachToParent false, so the returned root is not attached
     * to any container.
     */
    @NonNull
    public static ActivityLoginRegisterBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLoginRegisterBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed for layout parameters, but the inflater is never allowed to attach.
        // Attachment is done by addView instead, so the inflater returns the inflated layout
        // itself rather than the parent.
        View root = inflater.inflate(R$layout.activity_login_register, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityLoginRegisterBinding bind(@NonNull View rootView) {
        // Declared up front because it is assigned inside the combined leftView condition below.
        View rightView;
        // i holds the ID of the lookup in progress, so after a failed check it names the first
        // missing view. For example, if guideline2 and ibFacebookLogin are found but ibGoogleLogin
        // is not, i is still R$id.ibGoogleLogin when control falls through to the error.
        int i = R$id.guideline2;
        Guideline guideline2 = ViewBindings.findChildViewById(rootView, i);
        if (guideline2 != null) {
            i = R$id.ibFacebookLogin;
            ImageButton ibFacebookLogin = ViewBindings.findChildViewById(rootView, i);
            if (ibFacebookLogin != null) {
                i = R$id.ibGoogleLogin;
                ImageButton ibGoogleLogin = ViewBindings.findChildViewById(rootView, i);
                if (ibGoogleLogin != null) {
                    i = R$id.img_logo;
                    ImageView imgLogo = ViewBindings.findChildViewById(rootView, i);
                    if (imgLogo != null) {
                        i = R$id.leftView;
                        View leftView = ViewBindings.findChildViewById(rootView, i);
                        // The && short-circuits: when leftView is null, the rightView lookup and
                        // its assignment to i are skipped, so the error still names leftView.
                        if (leftView != null && (rightView = ViewBindings.findChildViewById(rootView, (i = R$id.rightView))) != null) {
                            i = R$id.tvEmailLogin;
                            TextView tvEmailLogin = ViewBindings.findChildViewById(rootView, i);
                            if (tvEmailLogin != null) {
                                i = R$id.tvEmailRegister;
                                RTextView tvEmailRegister = ViewBindings.findChildViewById(rootView, i);
                                if (tvEmailRegister != null) {
                                    i = R$id.tvLoginSelect;
                                    TextView tvLoginSelect = ViewBindings.findChildViewById(rootView, i);
                                    if (tvLoginSelect != null) {
                                        i = R$id.videoView;
                                        PlayerView videoView = ViewBindings.findChildViewById(rootView, i);
                                        if (videoView != null) {
                                            // The cast assumes the inflated root is a
                                            // ConstraintLayout; any other root type throws
                                            // ClassCastException instead.
                                            return new ActivityLoginRegisterBinding((ConstraintLayout) rootView, guideline2, ibFacebookLogin, ibGoogleLogin, imgLogo, leftView, rightView, tvEmailLogin, tvEmailRegister, tvLoginSelect, videoView);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. getResourceName turns the numeric ID back into
        // its readable resource name for the message.
        String missingId = rootView.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    private ActivityLoginRegisterBinding(@NonNull ConstraintLayout rootView, @NonNull Guideline guideline2, @NonNull ImageButton ibFacebookLogin, @NonNull ImageButton ibGoogleLogin, @NonNull ImageView imgLogo, @NonNull View leftView, @NonNull View rightView, @NonNull TextView tvEmailLogin, @NonNull RTextView tvEmailRegister, @NonNull TextView tvLoginSelect, @NonNull PlayerView videoView) {
        this.rootView = rootView;
        this.guideline2 = guideline2;
        this.ibFacebookLogin = ibFacebookLogin;
        this.ibGoogleLogin = ibGoogleLogin;
        this.imgLogo = imgLogo;
        this.leftView = leftView;
        this.rightView = rightView;
        this.tvEmailLogin = tvEmailLogin;
        this.tvEmailRegister = tvEmailRegister;
        this.tvLoginSelect = tvLoginSelect;
        this.videoView = videoView;
    }
}
