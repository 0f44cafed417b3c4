/*
 * Holds integer view identifiers that the binding classes pass to ViewBindings.findChildViewById
 * to find required children, and that bind turns back into resource names for its missing-view
 * error message.
 */
package com.oblebex.rider.lib_sdk_global;

public final class R$id {
    public static int email_item = 2131362092;
    public static int google_item = 2131362213;
    public static int guideline2 = 2131362231;
    public static int ibFacebookLogin = 2131362256;
    public static int ibGoogleLogin = 2131362257;
    public static int img_logo = 2131362329;
    public static int ivClose = 2131362381;
    public static int leftView = 2131362489;
    public static int password_item = 2131362742;
    public static int rightView = 2131362816;
    public static int tvConfirm = 2131363066;
    public static int tvEmailLogin = 2131363095;
    public static int tvEmailRegister = 2131363096;
    public static int tvLoginSelect = 2131363118;
    public static int tvTip = 2131363199;
    public static int tvTitle = 2131363200;
    public static int videoView = 2131363585;

    /**
     * The private constructor keeps the class from being instantiated, since only its static
     * fields are used.
     */
    private R$id() {
    }
}
