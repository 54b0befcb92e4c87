/*
 * Maps names to fixed int identifiers for strings, as public static final fields with no methods
 * or instance state. Most fields have constant initializers, so the compiler inlines them into
 * callers; four are blank finals set in the static block and read from the field at run time.
 * Values rise in name order, in two runs of consecutive values followed by two single fields.
 */
package app.resources;

public final class StringIds {

  /**
   * First run: 39 consecutive values, 2131623942 through 2131623980 at
   * abc_toolbar_collapse_description.
   */
  public static final int abc_action_bar_home_description = 2131623942;
  public static final int abc_action_bar_up_description = 2131623943;
  public static final int abc_action_menu_overflow_description = 2131623944;
  public static final int abc_action_mode_done = 2131623945;
  public static final int abc_activity_chooser_view_see_all = 2131623946;
  public static final int abc_activitychooserview_choose_application = 2131623947;
  public static final int abc_capital_off = 2131623948;
  public static final int abc_capital_on = 2131623949;
  public static final int abc_font_family_body_1_material = 2131623950;
  public static final int abc_font_family_body_2_material = 2131623951;
  public static final int abc_font_family_button_material = 2131623952;
  public static final int abc_font_family_caption_material = 2131623953;
  public static final int abc_font_family_display_1_material = 2131623954;
  public static final int abc_font_family_display_2_material = 2131623955;
  public static final int abc_font_family_display_3_material = 2131623956;
  public static final int abc_font_family_display_4_material = 2131623957;
  public static final int abc_font_family_headline_material = 2131623958;
  public static final int abc_font_family_menu_material = 2131623959;
  public static final int abc_font_family_subhead_material = 2131623960;
  public static final int abc_font_family_title_material = 2131623961;
  public static final int abc_menu_alt_shortcut_label = 2131623962;
  public static final int abc_menu_ctrl_shortcut_label = 2131623963;
  public static final int abc_menu_delete_shortcut_label = 2131623964;
  public static final int abc_menu_enter_shortcut_label = 2131623965;
  public static final int abc_menu_function_shortcut_label = 2131623966;
  public static final int abc_menu_meta_shortcut_label = 2131623967;
  public static final int abc_menu_shift_shortcut_label = 2131623968;
  public static final int abc_menu_space_shortcut_label = 2131623969;
  public static final int abc_menu_sym_shortcut_label = 2131623970;
  public static final int abc_prepend_shortcut_label = 2131623971;
  public static final int abc_search_hint = 2131623972;
  public static final int abc_searchview_description_clear = 2131623973;
  public static final int abc_searchview_description_query = 2131623974;
  public static final int abc_searchview_description_search = 2131623975;
  public static final int abc_searchview_description_submit = 2131623976;
  public static final int abc_searchview_description_voice = 2131623977;
  public static final int abc_shareactionprovider_share_with = 2131623978;
  public static final int abc_shareactionprovider_share_with_application = 2131623979;
  public static final int abc_toolbar_collapse_description = 2131623980;
  /**
   * The second run starts 101 above the last field (2131623980 to 2131624081). It rises by one
   * through mr_user_route_category_name at 2131624104, including the four values assigned in the
   * static block.
   */
  public static final int mr_button_content_description = 2131624081;
  public static final int mr_cast_button_connected = 2131624082;
  public static final int mr_cast_button_connecting = 2131624083;
  public static final int mr_cast_button_disconnected = 2131624084;
  public static final int mr_cast_dialog_title_view_placeholder = 2131624085;
  public static final int mr_chooser_searching = 2131624086;
  public static final int mr_chooser_title = 2131624087;
  public static final int mr_controller_album_art = 2131624088;
  public static final int mr_controller_casting_screen = 2131624089;
  public static final int mr_controller_close_description = 2131624090;
  /**
   * Blank final whose value, 2131624091, lies between its neighbours' 2131624090 and 2131624092,
   * so the run stays unbroken even though the value is set later in the static block.
   */
  public static final int mr_controller_collapse_group;
  public static final int mr_controller_disconnect = 2131624092;
  public static final int mr_controller_expand_group;
  public static final int mr_controller_no_info_available = 2131624094;
  public static final int mr_controller_no_media_selected = 2131624095;
  public static final int mr_controller_pause = 2131624096;
  public static final int mr_controller_play = 2131624097;
  public static final int mr_controller_stop = 2131624098;
  public static final int mr_controller_stop_casting = 2131624099;
  public static final int mr_controller_volume_slider = 2131624100;
  public static final int mr_dialog_device_header = 2131624101;
  public static final int mr_dialog_route_header = 2131624102;
  /**
   * This field and the next are blank finals, so neither can be a switch case label, unlike the
   * fields with constant initializers.
   */
  public static final int mr_system_route_name;
  public static final int mr_user_route_category_name;
  /**
   * Two single fields after the runs: 2131624116 and then 2131624119, three apart.
   */
  public static final int search_menu_title = 2131624116;
  public static final int status_bar_notification_info_overflow = 2131624119;

  // Assigned at class initialization, so these are not compile-time constants.
  static {
    // Each blank final must get exactly one assignment here. Reading any of them from another
    // class first initializes this class, which runs this block.
    mr_controller_collapse_group = 2131624091;
    mr_controller_expand_group = 2131624093;
    mr_system_route_name = 2131624103;
    mr_user_route_category_name = 2131624104;
  }
}
