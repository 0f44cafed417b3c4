/*
 * Holds the layout resource identifiers that each binding's inflate method passes to
 * LayoutInflater.inflate.
 */
package com.oblebex.rider.lib_sdk_global;

public final class R$layout {
    public static int activity_login_register = 2131558446;
    public static int dialog_account_exists = 2131558500;
    public static int fragment_account_setting = 2131558564;

    private R$layout() {
    }
}
