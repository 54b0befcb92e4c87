/*
 * Holds int drawable ids by name as compile-time constants, with no methods or state. Every value
 * starts 0x7f07, and the values rise in declaration order, which follows the names sorted as text.
 * Numeric suffixes therefore compare digit by digit: pause_grey600_36 at 0x7f0701c3 precedes
 * pause_grey600_48 at 0x7f0701c4. The fifty-four cast constants, the nineteen common constants and
 * the forty-five from places_ic_clear to the end form three gap-free runs, with a separate pair
 * and a separate group of four between them.
 */
package app.res.ids;

/**
 * Drawable resource ids.
 */
public final class DrawableIds
{
	/**
	 * The cast run opens at 0x7f070069, the smallest value here, and continues without a gap to
	 * 0x7f07009e.
	 */
	public final static int cast_abc_scrubber_control_off_mtrl_alpha = 0x7f070069;
	/**
	 * The _000 and _005 suffixes are text in the names and sort as strings, giving 0x7f07006a
	 * before 0x7f07006b.
	 */
	public final static int cast_abc_scrubber_control_to_pressed_mtrl_000 = 0x7f07006a;
	public final static int cast_abc_scrubber_control_to_pressed_mtrl_005 = 0x7f07006b;
	public final static int cast_abc_scrubber_primary_mtrl_alpha = 0x7f07006c;
	public final static int cast_album_art_placeholder = 0x7f07006d;
	public final static int cast_album_art_placeholder_large = 0x7f07006e;
	public final static int cast_expanded_controller_actionbar_bg_gradient_light = 0x7f07006f;
	public final static int cast_expanded_controller_bg_gradient_light = 0x7f070070;
	public final static int cast_expanded_controller_seekbar_thumb = 0x7f070071;
	public final static int cast_expanded_controller_seekbar_track = 0x7f070072;
	/**
	 * The expanded controller icons take nine consecutive values from 0x7f070073 to 0x7f07007b,
	 * one per control from closed caption to stop.
	 */
	public final static int cast_ic_expanded_controller_closed_caption = 0x7f070073;
	public final static int cast_ic_expanded_controller_forward30 = 0x7f070074;
	public final static int cast_ic_expanded_controller_mute = 0x7f070075;
	public final static int cast_ic_expanded_controller_pause = 0x7f070076;
	public final static int cast_ic_expanded_controller_play = 0x7f070077;
	public final static int cast_ic_expanded_controller_rewind30 = 0x7f070078;
	public final static int cast_ic_expanded_controller_skip_next = 0x7f070079;
	public final static int cast_ic_expanded_controller_skip_previous = 0x7f07007a;
	public final static int cast_ic_expanded_controller_stop = 0x7f07007b;
	/**
	 * The mini controller icons follow at 0x7f07007c through 0x7f070087 and include large
	 * variants, each placed right after its base name.
	 */
	public final static int cast_ic_mini_controller_closed_caption = 0x7f07007c;
	public final static int cast_ic_mini_controller_forward30 = 0x7f07007d;
	public final static int cast_ic_mini_controller_mute = 0x7f07007e;
	public final static int cast_ic_mini_controller_pause = 0x7f07007f;
	public final static int cast_ic_mini_controller_pause_large = 0x7f070080;
	public final static int cast_ic_mini_controller_play = 0x7f070081;
	public final static int cast_ic_mini_controller_play_large = 0x7f070082;
	public final static int cast_ic_mini_controller_rewind30 = 0x7f070083;
	public final static int cast_ic_mini_controller_skip_next = 0x7f070084;
	public final static int cast_ic_mini_controller_skip_prev = 0x7f070085;
	public final static int cast_ic_mini_controller_stop = 0x7f070086;
	public final static int cast_ic_mini_controller_stop_large = 0x7f070087;
	/**
	 * The notification icons suffixed 0, 1 and 2 sit at 0x7f070088, 0x7f070089 and 0x7f07008a,
	 * ahead of the word suffixes because digits sort before letters.
	 */
	public final static int cast_ic_notification_0 = 0x7f070088;
	public final static int cast_ic_notification_1 = 0x7f070089;
	public final static int cast_ic_notification_2 = 0x7f07008a;
	public final static int cast_ic_notification_connecting = 0x7f07008b;
	public final static int cast_ic_notification_disconnect = 0x7f07008c;
	public final static int cast_ic_notification_forward = 0x7f07008d;
	/**
	 * forward, forward10 and forward30 take 0x7f07008d to 0x7f07008f, the shorter name first since
	 * it is a prefix of the others; rewind follows the same pattern at 0x7f070093 to 0x7f070095.
	 */
	public final static int cast_ic_notification_forward10 = 0x7f07008e;
	public final static int cast_ic_notification_forward30 = 0x7f07008f;
	public final static int cast_ic_notification_on = 0x7f070090;
	public final static int cast_ic_notification_pause = 0x7f070091;
	public final static int cast_ic_notification_play = 0x7f070092;
	public final static int cast_ic_notification_rewind = 0x7f070093;
	public final static int cast_ic_notification_rewind10 = 0x7f070094;
	public final static int cast_ic_notification_rewind30 = 0x7f070095;
	public final static int cast_ic_notification_skip_next = 0x7f070096;
	public final static int cast_ic_notification_skip_prev = 0x7f070097;
	public final static int cast_ic_notification_small_icon = 0x7f070098;
	public final static int cast_ic_notification_stop_live_stream = 0x7f070099;
	public final static int cast_ic_stop_circle_filled_grey600 = 0x7f07009a;
	public final static int cast_ic_stop_circle_filled_white = 0x7f07009b;
	public final static int cast_mini_controller_gradient_light = 0x7f07009c;
	public final static int cast_mini_controller_progress_drawable = 0x7f07009d;
	/**
	 * This last cast value is 0x7f07009e; no constant here holds 0x7f07009f, and the common run
	 * begins at 0x7f0700a0.
	 */
	public final static int cast_skip_ad_label_border = 0x7f07009e;
	public final static int common_full_open_on_phone = 0x7f0700a0;
	/**
	 * The icon constants come in dark and light sets of base, focused, normal and
	 * normal_background at consecutive values, with the disabled variant between the two sets at
	 * 0x7f0700a5.
	 */
	public final static int common_google_signin_btn_icon_dark = 0x7f0700a1;
	public final static int common_google_signin_btn_icon_dark_focused = 0x7f0700a2;
	public final static int common_google_signin_btn_icon_dark_normal = 0x7f0700a3;
	public final static int common_google_signin_btn_icon_dark_normal_background = 0x7f0700a4;
	public final static int common_google_signin_btn_icon_disabled = 0x7f0700a5;
	public final static int common_google_signin_btn_icon_light = 0x7f0700a6;
	public final static int common_google_signin_btn_icon_light_focused = 0x7f0700a7;
	public final static int common_google_signin_btn_icon_light_normal = 0x7f0700a8;
	public final static int common_google_signin_btn_icon_light_normal_background = 0x7f0700a9;
	/**
	 * The text constants repeat that layout from 0x7f0700aa to 0x7f0700b2, with the disabled
	 * variant at 0x7f0700ae.
	 */
	public final static int common_google_signin_btn_text_dark = 0x7f0700aa;
	public final static int common_google_signin_btn_text_dark_focused = 0x7f0700ab;
	public final static int common_google_signin_btn_text_dark_normal = 0x7f0700ac;
	public final static int common_google_signin_btn_text_dark_normal_background = 0x7f0700ad;
	public final static int common_google_signin_btn_text_disabled = 0x7f0700ae;
	public final static int common_google_signin_btn_text_light = 0x7f0700af;
	public final static int common_google_signin_btn_text_light_focused = 0x7f0700b0;
	public final static int common_google_signin_btn_text_light_normal = 0x7f0700b1;
	public final static int common_google_signin_btn_text_light_normal_background = 0x7f0700b2;
	/**
	 * After 0x7f0700b2 the values jump to 0x7f0700d2; this pair and the four ic_plusone constants
	 * at 0x7f07017f to 0x7f070182 stand apart from the runs around them.
	 */
	public final static int googleg_disabled_color_18 = 0x7f0700d2;
	public final static int googleg_standard_color_18 = 0x7f0700d3;
	public final static int ic_plusone_medium_off_client = 0x7f07017f;
	public final static int ic_plusone_small_off_client = 0x7f070180;
	public final static int ic_plusone_standard_off_client = 0x7f070181;
	public final static int ic_plusone_tall_off_client = 0x7f070182;
	/**
	 * From here to the end, 0x7f0701b1 through 0x7f0701dd, every value is taken: forty-five
	 * constants, since 0x1dd minus 0x1b1 is 44, plus one.
	 */
	public final static int places_ic_clear = 0x7f0701b1;
	public final static int places_ic_search = 0x7f0701b2;
	public final static int powered_by_google_dark = 0x7f0701b3;
	public final static int powered_by_google_light = 0x7f0701b4;
	/**
	 * The quantum icons begin at 0x7f0701b5, straight after the four values starting at
	 * places_ic_clear.
	 */
	public final static int quantum_ic_art_track_grey600_48 = 0x7f0701b5;
	public final static int quantum_ic_bigtop_updates_white_24 = 0x7f0701b6;
	public final static int quantum_ic_cast_connected_white_24 = 0x7f0701b7;
	public final static int quantum_ic_cast_white_36 = 0x7f0701b8;
	public final static int quantum_ic_clear_white_24 = 0x7f0701b9;
	public final static int quantum_ic_closed_caption_grey600_36 = 0x7f0701ba;
	public final static int quantum_ic_closed_caption_white_36 = 0x7f0701bb;
	/**
	 * forward_10 sorts before forward_30 as text and gets 0x7f0701bc; the forward_30 variants then
	 * order by color and size: grey600_36, white_24, white_36.
	 */
	public final static int quantum_ic_forward_10_white_24 = 0x7f0701bc;
	public final static int quantum_ic_forward_30_grey600_36 = 0x7f0701bd;
	public final static int quantum_ic_forward_30_white_24 = 0x7f0701be;
	public final static int quantum_ic_forward_30_white_36 = 0x7f0701bf;
	public final static int quantum_ic_keyboard_arrow_down_white_36 = 0x7f0701c0;
	public final static int quantum_ic_pause_circle_filled_grey600_36 = 0x7f0701c1;
	public final static int quantum_ic_pause_circle_filled_white_36 = 0x7f0701c2;
	public final static int quantum_ic_pause_grey600_36 = 0x7f0701c3;
	public final static int quantum_ic_pause_grey600_48 = 0x7f0701c4;
	public final static int quantum_ic_pause_white_24 = 0x7f0701c5;
	public final static int quantum_ic_play_arrow_grey600_36 = 0x7f0701c6;
	public final static int quantum_ic_play_arrow_grey600_48 = 0x7f0701c7;
	public final static int quantum_ic_play_arrow_white_24 = 0x7f0701c8;
	public final static int quantum_ic_play_circle_filled_grey600_36 = 0x7f0701c9;
	public final static int quantum_ic_play_circle_filled_white_36 = 0x7f0701ca;
	public final static int quantum_ic_refresh_white_24 = 0x7f0701cb;
	public final static int quantum_ic_replay_10_white_24 = 0x7f0701cc;
	public final static int quantum_ic_replay_30_grey600_36 = 0x7f0701cd;
	public final static int quantum_ic_replay_30_white_24 = 0x7f0701ce;
	public final static int quantum_ic_replay_30_white_36 = 0x7f0701cf;
	public final static int quantum_ic_replay_white_24 = 0x7f0701d0;
	public final static int quantum_ic_skip_next_grey600_36 = 0x7f0701d1;
	public final static int quantum_ic_skip_next_white_24 = 0x7f0701d2;
	public final static int quantum_ic_skip_next_white_36 = 0x7f0701d3;
	public final static int quantum_ic_skip_previous_grey600_36 = 0x7f0701d4;
	public final static int quantum_ic_skip_previous_white_24 = 0x7f0701d5;
	public final static int quantum_ic_skip_previous_white_36 = 0x7f0701d6;
	/**
	 * stop_grey600_36, stop_grey600_48 and stop_white_24 sit at 0x7f0701d7 to 0x7f0701d9, with
	 * grey600 sorting before white because g comes before w.
	 */
	public final static int quantum_ic_stop_grey600_36 = 0x7f0701d7;
	public final static int quantum_ic_stop_grey600_48 = 0x7f0701d8;
	public final static int quantum_ic_stop_white_24 = 0x7f0701d9;
	public final static int quantum_ic_volume_off_grey600_36 = 0x7f0701da;
	public final static int quantum_ic_volume_off_white_36 = 0x7f0701db;
	public final static int quantum_ic_volume_up_grey600_36 = 0x7f0701dc;
	/**
	 * 0x7f0701dd is the largest value in this class and closes the final run.
	 */
	public final static int quantum_ic_volume_up_white_36 = 0x7f0701dd;
}
