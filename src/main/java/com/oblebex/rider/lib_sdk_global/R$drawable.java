/*
 * Holds integer resource identifiers for two drawables as static fields.
 */
package com.oblebex.rider.lib_sdk_global;

public final class R$drawable {
    public static int icon_login_auth_facebook = 2131231404;
    public static int icon_login_auth_google = 2131231405;

    private R$drawable() {
    }
}
