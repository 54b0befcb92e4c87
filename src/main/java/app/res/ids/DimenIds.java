/*
 * Holds int dimension ids by name as compile-time constants, with no methods or state. Every value
 * starts 0x7f06, and the values rise in declaration order, forming two unbroken runs with a gap
 * between them.
 */
package app.res.ids;

/**
 * Dimension resource ids.
 */
public final class DimenIds
{
	/**
	 * The twenty-nine cast constants occupy 0x7f06004d to 0x7f060069 with no gap: 0x69 minus 0x4d
	 * is 28, plus one for the first.
	 */
	public final static int cast_expanded_controller_ad_background_layout_height = 0x7f06004d;
	public final static int cast_expanded_controller_ad_background_layout_width = 0x7f06004e;
	public final static int cast_expanded_controller_ad_layout_height = 0x7f06004f;
	public final static int cast_expanded_controller_ad_layout_width = 0x7f060050;
	public final static int cast_expanded_controller_control_button_margin = 0x7f060051;
	public final static int cast_expanded_controller_control_toolbar_min_height = 0x7f060052;
	public final static int cast_expanded_controller_margin_between_seek_bar_and_control_buttons = 0x7f060053;
	public final static int cast_expanded_controller_margin_between_status_text_and_seek_bar = 0x7f060054;
	/**
	 * Despite its name this is an int id like the rest, 0x7f060055, not an alpha value itself.
	 */
	public final static int cast_expanded_controller_seekbar_disabled_alpha = 0x7f060055;
	public final static int cast_intro_overlay_button_margin_bottom = 0x7f060056;
	public final static int cast_intro_overlay_focus_radius = 0x7f060057;
	public final static int cast_intro_overlay_title_margin_top = 0x7f060058;
	public final static int cast_libraries_material_featurehighlight_center_horizontal_offset = 0x7f060059;
	public final static int cast_libraries_material_featurehighlight_center_threshold = 0x7f06005a;
	public final static int cast_libraries_material_featurehighlight_inner_margin = 0x7f06005b;
	public final static int cast_libraries_material_featurehighlight_inner_radius = 0x7f06005c;
	public final static int cast_libraries_material_featurehighlight_outer_padding = 0x7f06005d;
	public final static int cast_libraries_material_featurehighlight_text_body_size = 0x7f06005e;
	public final static int cast_libraries_material_featurehighlight_text_header_size = 0x7f06005f;
	public final static int cast_libraries_material_featurehighlight_text_horizontal_margin = 0x7f060060;
	public final static int cast_libraries_material_featurehighlight_text_horizontal_offset = 0x7f060061;
	public final static int cast_libraries_material_featurehighlight_text_max_width = 0x7f060062;
	public final static int cast_libraries_material_featurehighlight_text_vertical_space = 0x7f060063;
	/**
	 * The mini controller constants continue the same run at 0x7f060064 to 0x7f060066.
	 */
	public final static int cast_mini_controller_control_button_margin = 0x7f060064;
	public final static int cast_mini_controller_icon_height = 0x7f060065;
	public final static int cast_mini_controller_icon_width = 0x7f060066;
	public final static int cast_notification_image_size = 0x7f060067;
	public final static int cast_tracks_chooser_dialog_no_message_text_size = 0x7f060068;
	public final static int cast_tracks_chooser_dialog_row_text_size = 0x7f060069;
	/**
	 * The ten place_autocomplete constants start at 0x7f060099, and no constant here holds
	 * 0x7f06006a through 0x7f060098.
	 */
	public final static int place_autocomplete_button_padding = 0x7f060099;
	public final static int place_autocomplete_powered_by_google_height = 0x7f06009a;
	public final static int place_autocomplete_powered_by_google_start = 0x7f06009b;
	public final static int place_autocomplete_prediction_height = 0x7f06009c;
	public final static int place_autocomplete_prediction_horizontal_margin = 0x7f06009d;
	/**
	 * This name also appears in ColorIds with 0x7f050057; here it is 0x7f06009e, and the differing
	 * class prefix keeps the two from colliding.
	 */
	public final static int place_autocomplete_prediction_primary_text = 0x7f06009e;
	public final static int place_autocomplete_prediction_secondary_text = 0x7f06009f;
	public final static int place_autocomplete_progress_horizontal_margin = 0x7f0600a0;
	public final static int place_autocomplete_progress_size = 0x7f0600a1;
	/**
	 * 0x7f0600a2 ends the second run and is the largest value in the class.
	 */
	public final static int place_autocomplete_separator_start = 0x7f0600a2;
}
