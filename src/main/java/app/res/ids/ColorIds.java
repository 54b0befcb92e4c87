/*
 * Holds int color ids by name as compile-time constants, with no methods or state. Every value
 * starts 0x7f05, so none can equal a value from the attribute, dimension or drawable id classes,
 * which start 0x7f03, 0x7f06 and 0x7f07. The values rise in declaration order.
 */
package app.res.ids;

/**
 * Color resource ids.
 */
public final class ColorIds
{
	/**
	 * The eleven cast constants run without a gap from 0x7f050026 to 0x7f050030, and the next
	 * group continues at 0x7f050031.
	 */
	public final static int cast_expanded_controller_ad_container_white_stripe_color = 0x7f050026;
	public final static int cast_expanded_controller_ad_label_background_color = 0x7f050027;
	public final static int cast_expanded_controller_background_color = 0x7f050028;
	public final static int cast_expanded_controller_progress_text_color = 0x7f050029;
	public final static int cast_expanded_controller_seek_bar_progress_background_tint_color = 0x7f05002a;
	public final static int cast_expanded_controller_text_color = 0x7f05002b;
	public final static int cast_intro_overlay_background_color = 0x7f05002c;
	public final static int cast_intro_overlay_button_background_color = 0x7f05002d;
	public final static int cast_libraries_material_featurehighlight_outer_highlight_default_color = 0x7f05002e;
	public final static int cast_libraries_material_featurehighlight_text_body_color = 0x7f05002f;
	public final static int cast_libraries_material_featurehighlight_text_header_color = 0x7f050030;
	/**
	 * The names ending in dark and light each come in a matching set of default, disabled, focused
	 * and pressed at consecutive values, 0x7f050032 to 0x7f050035 for dark.
	 */
	public final static int common_google_signin_btn_text_dark = 0x7f050031;
	public final static int common_google_signin_btn_text_dark_default = 0x7f050032;
	public final static int common_google_signin_btn_text_dark_disabled = 0x7f050033;
	public final static int common_google_signin_btn_text_dark_focused = 0x7f050034;
	public final static int common_google_signin_btn_text_dark_pressed = 0x7f050035;
	public final static int common_google_signin_btn_text_light = 0x7f050036;
	public final static int common_google_signin_btn_text_light_default = 0x7f050037;
	public final static int common_google_signin_btn_text_light_disabled = 0x7f050038;
	public final static int common_google_signin_btn_text_light_focused = 0x7f050039;
	public final static int common_google_signin_btn_text_light_pressed = 0x7f05003a;
	public final static int common_google_signin_btn_tint = 0x7f05003b;
	/**
	 * After 0x7f05003b the values jump to 0x7f050057. place_autocomplete_prediction_primary_text
	 * is 0x7f050057 here, while the same name in DimenIds is 0x7f06009e, so the class that is read
	 * decides the number.
	 */
	public final static int place_autocomplete_prediction_primary_text = 0x7f050057;
	public final static int place_autocomplete_prediction_primary_text_highlight = 0x7f050058;
	public final static int place_autocomplete_prediction_secondary_text = 0x7f050059;
	public final static int place_autocomplete_search_hint = 0x7f05005a;
	public final static int place_autocomplete_search_text = 0x7f05005b;
	public final static int place_autocomplete_separator = 0x7f05005c;
	/**
	 * The thirteen wallet constants fill 0x7f05007e through 0x7f05008a, ending at the largest
	 * value in the class.
	 */
	public final static int wallet_bright_foreground_disabled_holo_light = 0x7f05007e;
	public final static int wallet_bright_foreground_holo_dark = 0x7f05007f;
	public final static int wallet_bright_foreground_holo_light = 0x7f050080;
	public final static int wallet_dim_foreground_disabled_holo_dark = 0x7f050081;
	public final static int wallet_dim_foreground_holo_dark = 0x7f050082;
	public final static int wallet_highlighted_text_holo_dark = 0x7f050083;
	public final static int wallet_highlighted_text_holo_light = 0x7f050084;
	public final static int wallet_hint_foreground_holo_dark = 0x7f050085;
	public final static int wallet_hint_foreground_holo_light = 0x7f050086;
	public final static int wallet_holo_blue_light = 0x7f050087;
	public final static int wallet_link_text_light = 0x7f050088;
	public final static int wallet_primary_text_holo_light = 0x7f050089;
	public final static int wallet_secondary_text_holo_dark = 0x7f05008a;
}
