/*
 * Holds integer identifiers for string resources as static fields of a final class that cannot be
 * instantiated, so other code can name each string by field and pass the number to a resource
 * lookup.
 */
package com.ralmetro.ble.gr.toolbox.app.libfastdfu;

/** @noinspection ALL*/
public final class R$string {
  /**
   * These fields are static but not final, so they are not compile-time constants: the compiler
   * cannot inline them, they cannot be case labels in a switch, and callers read the current value
   * at run time.
   */
  public static int abc_action_bar_home_description = 0x7f130013;
  public static int abc_action_bar_up_description = 0x7f130014;
  public static int abc_action_menu_overflow_description = 0x7f130015;
  public static int abc_action_mode_done = 0x7f130016;
  public static int abc_activity_chooser_view_see_all = 0x7f130017;
  public static int abc_activitychooserview_choose_application = 0x7f130018;
  public static int abc_capital_off = 0x7f130019;
  public static int abc_capital_on = 0x7f13001a;
  public static int abc_menu_alt_shortcut_label = 0x7f13001b;
  public static int abc_menu_ctrl_shortcut_label = 0x7f13001c;
  public static int abc_menu_delete_shortcut_label = 0x7f13001d;
  public static int abc_menu_enter_shortcut_label = 0x7f13001e;
  public static int abc_menu_function_shortcut_label = 0x7f13001f;
  public static int abc_menu_meta_shortcut_label = 0x7f130020;
  public static int abc_menu_shift_shortcut_label = 0x7f130021;
  public static int abc_menu_space_shortcut_label = 0x7f130022;
  public static int abc_menu_sym_shortcut_label = 0x7f130023;
  public static int abc_prepend_shortcut_label = 0x7f130024;
  public static int abc_search_hint = 0x7f130025;
  public static int abc_searchview_description_clear = 0x7f130026;
  public static int abc_searchview_description_query = 0x7f130027;
  public static int abc_searchview_description_search = 0x7f130028;
  public static int abc_searchview_description_submit = 0x7f130029;
  public static int abc_searchview_description_voice = 0x7f13002a;
  public static int abc_shareactionprovider_share_with = 0x7f13002b;
  public static int abc_shareactionprovider_share_with_application = 0x7f13002c;
  public static int abc_toolbar_collapse_description = 0x7f13002d;
  /**
   * The values rise in field order but leave gaps, from 0x7f13002d to 0x7f130446 here, so they
   * cannot be used as consecutive array indices.
   */
  public static int search_menu_title = 0x7f130446;
  public static int status_bar_notification_info_overflow = 0x7f1304a1;

  /**
   * The private constructor, with the final class, means no instance or subclass can be created.
   */
  private R$string() {
  }
}
