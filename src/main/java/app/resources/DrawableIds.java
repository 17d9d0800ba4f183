/*
 * Holds 503 named int constants and nothing else: no methods, no mutable state, no instance data.
 * Each value is a literal between 2131230760 and 2131231265, and no two are equal. Sorted by
 * value, they climb by one except at 2131230846, 2131231112 and 2131231116, which no field holds.
 * Other classes read the fields by qualified name. Since each is a compile-time constant, the
 * compiler copies the number into the reading class instead of loading it from here at run time.
 * Declaration order does not affect any value, because each comes only from its own literal.
 */
package app.resources;

/**
 * Marked abstract so that new DrawableIds() fails to compile. The static fields are reachable
 * without an instance, and also through the name of any subclass, since the implicit constructor
 * still allows extending the class. Because javac inlines constant fields, editing a literal here
 * leaves every already compiled reader with the old number until that reader is compiled again.
 * The fields can also serve as case labels in a switch, where two equal values would be a compile
 * error.
 */
public abstract class DrawableIds
{
    /**
     * Opens a value run that climbs by one per declaration: 2131230764 here, 2131230842 at
     * abc_vector_test and 2131230845 at avd_show_password, 82 fields in all (2131230764 + 81). The
     * four capitalised fields declared further down sit just below this run, so by value the run
     * really starts at 2131230760. All values are positive, so a sentinel of 0 or -1 kept in the
     * same int variable can never match a field here.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230764;

    public static final int abc_action_bar_item_background_material = 2131230765;

    public static final int abc_btn_borderless_material = 2131230766;

    public static final int abc_btn_check_material = 2131230767;

    public static final int abc_btn_check_material_anim = 2131230768;

    /**
     * Names that differ only in a numeric suffix, such as _000 and _015 here, are unrelated
     * numbers to the compiler. They are one apart only because of their literals (2131230769 and
     * 2131230770), so code that needs both must name both. The same holds for _00001 and _00012
     * below, at 2131230777 and 2131230778.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230769;

    public static final int abc_btn_check_to_on_mtrl_015 = 2131230770;

    public static final int abc_btn_colored_material = 2131230771;

    public static final int abc_btn_default_mtrl_shape = 2131230772;

    public static final int abc_btn_radio_material = 2131230773;

    public static final int abc_btn_radio_material_anim = 2131230774;

    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230775;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230776;

    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230777;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230778;

    public static final int abc_cab_background_internal_bg = 2131230779;

    public static final int abc_cab_background_top_material = 2131230780;

    public static final int abc_cab_background_top_mtrl_alpha = 2131230781;

    public static final int abc_control_background_material = 2131230782;

    public static final int abc_dialog_material_background = 2131230783;

    public static final int abc_edit_text_material = 2131230784;

    public static final int abc_ic_ab_back_material = 2131230785;

    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230786;

    public static final int abc_ic_clear_material = 2131230787;

    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230788;

    public static final int abc_ic_go_search_api_material = 2131230789;

    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230790;

    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230791;

    public static final int abc_ic_menu_overflow_material = 2131230792;

    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230793;

    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230794;

    public static final int abc_ic_menu_share_mtrl_alpha = 2131230795;

    public static final int abc_ic_search_api_material = 2131230796;

    public static final int abc_ic_voice_search_api_material = 2131230797;

    public static final int abc_item_background_holo_dark = 2131230798;

    public static final int abc_item_background_holo_light = 2131230799;

    public static final int abc_list_divider_material = 2131230800;

    public static final int abc_list_divider_mtrl_alpha = 2131230801;

    public static final int abc_list_focused_holo = 2131230802;

    public static final int abc_list_longpressed_holo = 2131230803;

    public static final int abc_list_pressed_holo_dark = 2131230804;

    public static final int abc_list_pressed_holo_light = 2131230805;

    /**
     * The dark and light fields of each holo pair are adjacent, dark first: 2131230806 and
     * 2131230807 here. The same holds for the pressed, disabled and plain selector pairs around
     * it, and for abc_item_background_holo_dark and abc_item_background_holo_light at 2131230798
     * and 2131230799. Any code that reaches a light field by adding 1 to its dark one depends on
     * these literals keeping that placement.
     */
    public static final int abc_list_selector_background_transition_holo_dark = 2131230806;

    public static final int abc_list_selector_background_transition_holo_light = 2131230807;

    public static final int abc_list_selector_disabled_holo_dark = 2131230808;

    public static final int abc_list_selector_disabled_holo_light = 2131230809;

    public static final int abc_list_selector_holo_dark = 2131230810;

    public static final int abc_list_selector_holo_light = 2131230811;

    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230812;

    public static final int abc_popup_background_mtrl_mult = 2131230813;

    public static final int abc_ratingbar_indicator_material = 2131230814;

    public static final int abc_ratingbar_material = 2131230815;

    public static final int abc_ratingbar_small_material = 2131230816;

    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230817;

    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230818;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230819;

    public static final int abc_scrubber_primary_mtrl_alpha = 2131230820;

    public static final int abc_scrubber_track_mtrl_alpha = 2131230821;

    public static final int abc_seekbar_thumb_material = 2131230822;

    public static final int abc_seekbar_tick_mark_material = 2131230823;

    public static final int abc_seekbar_track_material = 2131230824;

    public static final int abc_spinner_mtrl_am_alpha = 2131230825;

    public static final int abc_spinner_textfield_background_material = 2131230826;

    public static final int abc_star_black_48dp = 2131230827;

    public static final int abc_star_half_black_48dp = 2131230828;

    public static final int abc_switch_thumb_material = 2131230829;

    public static final int abc_switch_track_mtrl_alpha = 2131230830;

    public static final int abc_tab_indicator_material = 2131230831;

    public static final int abc_tab_indicator_mtrl_alpha = 2131230832;

    public static final int abc_text_cursor_material = 2131230833;

    /**
     * The abc_text_select_handle_ fields (2131230834 to 2131230836, left, middle, right) and the
     * unprefixed text_select_handle_ fields near the end (2131231247 to 2131231249) keep the same
     * left-middle-right order. They are still separate values, 413 apart, and choosing between
     * them is done by name only.
     */
    public static final int abc_text_select_handle_left_mtrl = 2131230834;

    public static final int abc_text_select_handle_middle_mtrl = 2131230835;

    public static final int abc_text_select_handle_right_mtrl = 2131230836;

    public static final int abc_textfield_activated_mtrl_alpha = 2131230837;

    public static final int abc_textfield_default_mtrl_alpha = 2131230838;

    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230839;

    public static final int abc_textfield_search_default_mtrl_alpha = 2131230840;

    public static final int abc_textfield_search_material = 2131230841;

    /**
     * abc_vector_test, at 2131230842, is the last of 79 abc_-prefixed fields, which occupy
     * 2131230764 to 2131230842 without a hole. The next field, abs__ab_transparent_light_holo, has
     * a double underscore and a different prefix, and continues the run at 2131230843.
     */
    public static final int abc_vector_test = 2131230842;

    public static final int abs__ab_transparent_light_holo = 2131230843;

    public static final int avd_hide_password = 2131230844;

    /**
     * 2131230845 is the last value before the first hole: the next field is 2131230847, so no
     * field in this class holds 2131230846. Subtracting two values gives their distance in the
     * listing only when no hole lies between them; avd_show_password and bookmark_dogear_left are
     * neighbours yet differ by 2.
     */
    public static final int avd_show_password = 2131230845;

    /**
     * Starts the second run by value, which climbs by one from 2131230847 to dummy_audio_control_1
     * at 2131230982. After the four capitalised fields that interrupt the listing, it resumes with
     * exo_controls_fastforward at 2131230983 and reaches ic_stat_notify_app at 2131231111, 265
     * values without a hole.
     */
    public static final int bookmark_dogear_left = 2131230847;

    public static final int bookmark_dogear_right = 2131230848;

    public static final int bookmark_left_button = 2131230849;

    public static final int bookmark_right_button = 2131230850;

    public static final int border_bottom = 2131230851;

    public static final int btn_checkbox_checked_mtrl = 2131230852;

    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230853;

    public static final int btn_checkbox_unchecked_mtrl = 2131230854;

    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230855;

    public static final int btn_radio_off_mtrl = 2131230856;

    public static final int btn_radio_off_to_on_mtrl_animation = 2131230857;

    public static final int btn_radio_on_mtrl = 2131230858;

    public static final int btn_radio_on_to_off_mtrl_animation = 2131230859;

    public static final int btn_show_bookshelf = 2131230860;

    public static final int btn_show_store = 2131230861;

    public static final int btn_signin = 2131230862;

    public static final int btn_startup_eula = 2131230863;

    public static final int btn_startup_perm = 2131230864;

    public static final int bubble = 2131230865;

    public static final int bubble_arrow_up = 2131230866;

    public static final int button_background = 2131230867;

    public static final int close_button = 2131230868;

    public static final int close_button_light = 2131230869;

    public static final int close_button_white = 2131230870;

    /**
     * The cm_ fields occupy 80 consecutive values, 2131230871 here to 2131230950 at
     * cm_tile_readerstore_r. Within this prefix, a field's offset from cm_banner_background equals
     * its position in the listing minus one: cm_ic_close is 2131230889, 18 above this field and
     * the 19th cm_ field.
     */
    public static final int cm_banner_background = 2131230871;

    public static final int cm_bg_icon_selection = 2131230872;

    public static final int cm_bg_icon_selection_press = 2131230873;

    public static final int cm_generic_coverart = 2131230874;

    public static final int cm_ic_add_to_collection = 2131230875;

    public static final int cm_ic_appicon_reader = 2131230876;

    public static final int cm_ic_badge_blocked = 2131230877;

    public static final int cm_ic_badge_download = 2131230878;

    public static final int cm_ic_badge_loading_large_01 = 2131230879;

    public static final int cm_ic_badge_loading_small_01 = 2131230880;

    public static final int cm_ic_badge_new_grid = 2131230881;

    public static final int cm_ic_badge_new_list = 2131230882;

    public static final int cm_ic_bookmark_normal_left = 2131230883;

    public static final int cm_ic_bookmark_normal_right = 2131230884;

    public static final int cm_ic_bookmark_pressed_left = 2131230885;

    public static final int cm_ic_bookmark_pressed_right = 2131230886;

    public static final int cm_ic_btn_arrow = 2131230887;

    public static final int cm_ic_btn_arrow_black = 2131230888;

    public static final int cm_ic_close = 2131230889;

    public static final int cm_ic_close_pres = 2131230890;

    public static final int cm_ic_close_pres_white = 2131230891;

    public static final int cm_ic_close_white = 2131230892;

    public static final int cm_ic_delete = 2131230893;

    public static final int cm_ic_edit = 2131230894;

    public static final int cm_ic_enhanced = 2131230895;

    public static final int cm_ic_eop_like = 2131230896;

    public static final int cm_ic_eop_next = 2131230897;

    public static final int cm_ic_eop_review = 2131230898;

    public static final int cm_ic_eop_store = 2131230899;

    public static final int cm_ic_format_change = 2131230900;

    public static final int cm_ic_highlights = 2131230901;

    public static final int cm_ic_highlights_remove = 2131230902;

    public static final int cm_ic_instore = 2131230903;

    public static final int cm_ic_jumpto = 2131230904;

    public static final int cm_ic_l_info_list = 2131230905;

    public static final int cm_ic_library = 2131230906;

    /**
     * The four lock fields vary in two name parts, locked or unlocked and _l_ or _p_. They take
     * 2131230907 to 2131230910 in the order listed: locked_l, locked_p, unlocked_l, unlocked_p.
     */
    public static final int cm_ic_lock_locked_l_dark = 2131230907;

    public static final int cm_ic_lock_locked_p_dark = 2131230908;

    public static final int cm_ic_lock_unlocked_l_dark = 2131230909;

    public static final int cm_ic_lock_unlocked_p_dark = 2131230910;

    public static final int cm_ic_login = 2131230911;

    /**
     * The _btn, _btn_dis and _btn_pres trio takes three consecutive values, 2131230912 to
     * 2131230914. The same suffix trio recurs in the same order for cm_ic_reader_default_btn
     * (2131230931 to 2131230933) and cm_ic_signin_btn (2131230939 to 2131230941), so in all three
     * trios the _pres field is 2 above its plain one.
     */
    public static final int cm_ic_login_btn = 2131230912;

    public static final int cm_ic_login_btn_dis = 2131230913;

    public static final int cm_ic_login_btn_pres = 2131230914;

    public static final int cm_ic_login_createaccount = 2131230915;

    public static final int cm_ic_login_createaccount_pres = 2131230916;

    public static final int cm_ic_login_pres = 2131230917;

    public static final int cm_ic_login_store = 2131230918;

    public static final int cm_ic_login_store_pres = 2131230919;

    public static final int cm_ic_login_tryapp = 2131230920;

    public static final int cm_ic_login_tryapp_pres = 2131230921;

    public static final int cm_ic_logo_g = 2131230922;

    public static final int cm_ic_logo_y = 2131230923;

    public static final int cm_ic_media_close = 2131230924;

    public static final int cm_ic_media_pause = 2131230925;

    public static final int cm_ic_media_play = 2131230926;

    public static final int cm_ic_move = 2131230927;

    public static final int cm_ic_read_along = 2131230928;

    public static final int cm_ic_read_next = 2131230929;

    public static final int cm_ic_read_prev = 2131230930;

    public static final int cm_ic_reader_default_btn = 2131230931;

    public static final int cm_ic_reader_default_btn_dis = 2131230932;

    public static final int cm_ic_reader_default_btn_pres = 2131230933;

    public static final int cm_ic_reading_settings = 2131230934;

    public static final int cm_ic_rv_bubble_back = 2131230935;

    public static final int cm_ic_sd = 2131230936;

    public static final int cm_ic_search = 2131230937;

    public static final int cm_ic_share = 2131230938;

    public static final int cm_ic_signin_btn = 2131230939;

    public static final int cm_ic_signin_btn_dis = 2131230940;

    public static final int cm_ic_signin_btn_pres = 2131230941;

    public static final int cm_ic_splash_logo_r = 2131230942;

    public static final int cm_ic_store = 2131230943;

    public static final int cm_ic_timer = 2131230944;

    public static final int cm_ic_view_settings = 2131230945;

    public static final int cm_selector_arrow = 2131230946;

    public static final int cm_t_background = 2131230947;

    public static final int cm_text_select_back = 2131230948;

    public static final int cm_tile_generic = 2131230949;

    public static final int cm_tile_readerstore_r = 2131230950;

    public static final int color_button_background = 2131230951;

    public static final int color_picker_advanced_select_handle = 2131230952;

    public static final int color_picker_border = 2131230953;

    public static final int common_full_open_on_phone = 2131230954;

    /**
     * The common_google_signin_btn_ fields fill 2131230955 to 2131230972, 18 in all: nine _icon_
     * fields, then nine _text_ fields. Each nine runs in the same suffix order, from dark through
     * light_normal_background. Because the orders match, every _text_ field is exactly 9 above its
     * _icon_ twin, for example 2131230964 for common_google_signin_btn_text_dark against
     * 2131230955 for common_google_signin_btn_icon_dark.
     */
    public static final int common_google_signin_btn_icon_dark = 2131230955;

    public static final int common_google_signin_btn_icon_dark_focused = 2131230956;

    public static final int common_google_signin_btn_icon_dark_normal = 2131230957;

    public static final int common_google_signin_btn_icon_dark_normal_background = 2131230958;

    public static final int common_google_signin_btn_icon_disabled = 2131230959;

    public static final int common_google_signin_btn_icon_light = 2131230960;

    public static final int common_google_signin_btn_icon_light_focused = 2131230961;

    public static final int common_google_signin_btn_icon_light_normal = 2131230962;

    public static final int common_google_signin_btn_icon_light_normal_background = 2131230963;

    public static final int common_google_signin_btn_text_dark = 2131230964;

    public static final int common_google_signin_btn_text_dark_focused = 2131230965;

    public static final int common_google_signin_btn_text_dark_normal = 2131230966;

    public static final int common_google_signin_btn_text_dark_normal_background = 2131230967;

    public static final int common_google_signin_btn_text_disabled = 2131230968;

    public static final int common_google_signin_btn_text_light = 2131230969;

    public static final int common_google_signin_btn_text_light_focused = 2131230970;

    public static final int common_google_signin_btn_text_light_normal = 2131230971;

    public static final int common_google_signin_btn_text_light_normal_background = 2131230972;

    public static final int design_fab_background = 2131230973;

    public static final int design_ic_visibility = 2131230974;

    public static final int design_ic_visibility_off = 2131230975;

    public static final int design_password_eye = 2131230976;

    public static final int design_snackbar_background = 2131230977;

    public static final int dropdown_popup_background = 2131230978;

    public static final int dropdown_popup_background_down = 2131230979;

    public static final int dropdown_popup_background_up = 2131230980;

    public static final int dummy_audio_control = 2131230981;

    /**
     * dummy_audio_control_1, at 2131230982, is the last field before the listing breaks away from
     * value order. The value that follows it numerically, 2131230983, belongs to
     * exo_controls_fastforward, declared after the four capitalised fields.
     */
    public static final int dummy_audio_control_1 = 2131230982;

    /**
     * These four fields are the only ones whose names start with a capital letter, and they hold
     * the four lowest values, 2131230760 to 2131230763, directly below
     * abc_ab_share_pack_mtrl_alpha at 2131230764. Declared here, between the d and e names, they
     * break both name order and value order in the listing. Collecting the fields in declaration
     * order therefore does not give a sorted sequence; sorting by value puts these four first.
     */
    public static final int DrawableActionBarBkgnd = 2131230760;

    public static final int DrawableNotificationClose = 2131230761;

    /**
     * Each ReaderLight field is 2 above its plain counterpart: 2131230762 against 2131230760 for
     * the ActionBarBkgnd pair, and 2131230763 against 2131230761 for the NotificationClose pair.
     * This follows because both plain fields come before both ReaderLight fields.
     */
    public static final int ReaderLightDrawableActionBarBkgnd = 2131230762;

    public static final int ReaderLightDrawableNotificationClose = 2131230763;

    public static final int exo_controls_fastforward = 2131230983;

    public static final int exo_controls_fullscreen_enter = 2131230984;

    public static final int exo_controls_fullscreen_exit = 2131230985;

    public static final int exo_controls_next = 2131230986;

    public static final int exo_controls_pause = 2131230987;

    public static final int exo_controls_play = 2131230988;

    public static final int exo_controls_previous = 2131230989;

    public static final int exo_controls_repeat_all = 2131230990;

    public static final int exo_controls_repeat_off = 2131230991;

    public static final int exo_controls_repeat_one = 2131230992;

    public static final int exo_controls_rewind = 2131230993;

    public static final int exo_controls_shuffle_off = 2131230994;

    public static final int exo_controls_shuffle_on = 2131230995;

    public static final int exo_controls_vr = 2131230996;

    public static final int exo_edit_mode_logo = 2131230997;

    public static final int exo_ic_audiotrack = 2131230998;

    public static final int exo_ic_check = 2131230999;

    public static final int exo_ic_chevron_left = 2131231000;

    public static final int exo_ic_chevron_right = 2131231001;

    public static final int exo_ic_default_album_image = 2131231002;

    public static final int exo_ic_forward = 2131231003;

    /**
     * Several exo_ groups repeat the same suffix with different values. fullscreen_enter is
     * 2131230984 under exo_controls_, 2131231004 under exo_ic_, 2131231017 under exo_icon_ and
     * 2131231043 under exo_styled_controls_. The groups differ in size (14, 17, 16 and 22 fields)
     * and in which suffixes they contain, so no fixed offset converts a field of one group into
     * its namesake in another.
     */
    public static final int exo_ic_fullscreen_enter = 2131231004;

    public static final int exo_ic_fullscreen_exit = 2131231005;

    public static final int exo_ic_pause_circle_filled = 2131231006;

    public static final int exo_ic_play_circle_filled = 2131231007;

    public static final int exo_ic_rewind = 2131231008;

    public static final int exo_ic_settings = 2131231009;

    public static final int exo_ic_skip_next = 2131231010;

    public static final int exo_ic_skip_previous = 2131231011;

    public static final int exo_ic_speed = 2131231012;

    public static final int exo_ic_subtitle_off = 2131231013;

    public static final int exo_ic_subtitle_on = 2131231014;

    public static final int exo_icon_circular_play = 2131231015;

    public static final int exo_icon_fastforward = 2131231016;

    public static final int exo_icon_fullscreen_enter = 2131231017;

    public static final int exo_icon_fullscreen_exit = 2131231018;

    public static final int exo_icon_next = 2131231019;

    public static final int exo_icon_pause = 2131231020;

    public static final int exo_icon_play = 2131231021;

    public static final int exo_icon_previous = 2131231022;

    public static final int exo_icon_repeat_all = 2131231023;

    public static final int exo_icon_repeat_off = 2131231024;

    public static final int exo_icon_repeat_one = 2131231025;

    public static final int exo_icon_rewind = 2131231026;

    public static final int exo_icon_shuffle_off = 2131231027;

    public static final int exo_icon_shuffle_on = 2131231028;

    public static final int exo_icon_stop = 2131231029;

    public static final int exo_icon_vr = 2131231030;

    /**
     * The eight exo_notification_ fields take 2131231031 to 2131231038. Together with the other
     * exo_ groups, the exo_ prefix covers 79 consecutive values, 2131230983 to 2131231061.
     */
    public static final int exo_notification_fastforward = 2131231031;

    public static final int exo_notification_next = 2131231032;

    public static final int exo_notification_pause = 2131231033;

    public static final int exo_notification_play = 2131231034;

    public static final int exo_notification_previous = 2131231035;

    public static final int exo_notification_rewind = 2131231036;

    public static final int exo_notification_small_icon = 2131231037;

    public static final int exo_notification_stop = 2131231038;

    public static final int exo_rounded_rectangle = 2131231039;

    public static final int exo_styled_controls_audiotrack = 2131231040;

    public static final int exo_styled_controls_check = 2131231041;

    public static final int exo_styled_controls_fastforward = 2131231042;

    public static final int exo_styled_controls_fullscreen_enter = 2131231043;

    public static final int exo_styled_controls_fullscreen_exit = 2131231044;

    public static final int exo_styled_controls_next = 2131231045;

    public static final int exo_styled_controls_overflow_hide = 2131231046;

    public static final int exo_styled_controls_overflow_show = 2131231047;

    public static final int exo_styled_controls_pause = 2131231048;

    public static final int exo_styled_controls_play = 2131231049;

    public static final int exo_styled_controls_previous = 2131231050;

    public static final int exo_styled_controls_repeat_all = 2131231051;

    public static final int exo_styled_controls_repeat_off = 2131231052;

    public static final int exo_styled_controls_repeat_one = 2131231053;

    public static final int exo_styled_controls_rewind = 2131231054;

    public static final int exo_styled_controls_settings = 2131231055;

    public static final int exo_styled_controls_shuffle_off = 2131231056;

    public static final int exo_styled_controls_shuffle_on = 2131231057;

    public static final int exo_styled_controls_speed = 2131231058;

    public static final int exo_styled_controls_subtitle_off = 2131231059;

    public static final int exo_styled_controls_subtitle_on = 2131231060;

    public static final int exo_styled_controls_vr = 2131231061;

    public static final int global_settings_push_switch_selector = 2131231062;

    public static final int global_settings_push_switch_tracker = 2131231063;

    public static final int googleg_disabled_color_18 = 2131231064;

    public static final int googleg_standard_color_18 = 2131231065;

    public static final int holo = 2131231066;

    public static final int hybrid_bookshelf_gridview_item_for_grid_border = 2131231067;

    public static final int hybrid_bookshelf_gridview_item_for_grid_border_selected = 2131231068;

    public static final int hybrid_bookshelf_gridview_item_for_group_border = 2131231069;

    public static final int hybrid_bookshelf_gridview_item_for_group_border_pressed = 2131231070;

    public static final int hybrid_bookshelf_gridview_item_for_group_border_selected = 2131231071;

    public static final int hybrid_bookshelf_gridview_item_for_group_border_selector = 2131231072;

    public static final int hybrid_download_progressbar = 2131231073;

    public static final int ic_ab_back_holo_light_am = 2131231074;

    public static final int ic_arrow_back_black_24 = 2131231075;

    public static final int ic_cab_done_holo_light = 2131231076;

    public static final int ic_call_answer = 2131231077;

    public static final int ic_call_answer_low = 2131231078;

    public static final int ic_call_answer_video = 2131231079;

    public static final int ic_call_answer_video_low = 2131231080;

    public static final int ic_call_decline = 2131231081;

    public static final int ic_call_decline_low = 2131231082;

    public static final int ic_clear_black_24 = 2131231083;

    public static final int ic_clock_black_24dp = 2131231084;

    public static final int ic_close = 2131231085;

    public static final int ic_column_selected = 2131231086;

    public static final int ic_expand_less_22px = 2131231087;

    public static final int ic_expand_more_22px = 2131231088;

    public static final int ic_fullscreen = 2131231089;

    public static final int ic_grid_selected = 2131231090;

    public static final int ic_keyboard_black_24dp = 2131231091;

    public static final int ic_m3_chip_check = 2131231092;

    public static final int ic_m3_chip_checked_circle = 2131231093;

    public static final int ic_m3_chip_close = 2131231094;

    public static final int ic_menu_bookmarks = 2131231095;

    public static final int ic_menu_contents = 2131231096;

    public static final int ic_menu_highlights = 2131231097;

    public static final int ic_menu_moreoverflow_normal_holo_light = 2131231098;

    public static final int ic_menu_search_holo_light = 2131231099;

    public static final int ic_menu_share_holo_light = 2131231100;

    public static final int ic_menu_show_thumbnail = 2131231101;

    public static final int ic_mtrl_arrow_circle = 2131231102;

    public static final int ic_mtrl_checked_circle = 2131231103;

    public static final int ic_mtrl_chip_checked_black = 2131231104;

    public static final int ic_mtrl_chip_checked_circle = 2131231105;

    public static final int ic_mtrl_chip_close_circle = 2131231106;

    public static final int ic_notification_close = 2131231107;

    public static final int ic_reader_app = 2131231108;

    public static final int ic_redcircle = 2131231109;

    public static final int ic_search_black_24 = 2131231110;

    /**
     * ic_stat_notify_app, at 2131231111, ends the long middle run. No field holds 2131231112, so
     * ic_store_notification_read below is 2131231113 even though it is the next declaration.
     */
    public static final int ic_stat_notify_app = 2131231111;

    public static final int ic_store_notification_read = 2131231113;

    public static final int ic_store_notification_unread = 2131231114;

    /**
     * icon is the last of a short run of three, 2131231113 to 2131231115. No field holds
     * 2131231116, and list_view_divider starts the final run at 2131231117.
     */
    public static final int icon = 2131231115;

    /**
     * The final run reaches 2131231265 at vpi__tab_unselected_pressed_holo: 149 fields with no
     * hole (2131231117 + 148). From here to the end of the class, any field's value is 2131231117
     * plus its position after this one.
     */
    public static final int list_view_divider = 2131231117;

    /**
     * m3_avd_hide_password, m3_avd_show_password and m3_password_eye share stems with
     * avd_hide_password, avd_show_password and design_password_eye earlier in the class. They hold
     * different numbers, 2131231118 against 2131230844 for the first pair. An int parameter
     * accepts either, so only the name chosen decides which one a caller gets.
     */
    public static final int m3_avd_hide_password = 2131231118;

    public static final int m3_avd_show_password = 2131231119;

    public static final int m3_bottom_sheet_drag_handle = 2131231120;

    public static final int m3_password_eye = 2131231121;

    public static final int m3_popupmenu_background_overlay = 2131231122;

    public static final int m3_radiobutton_ripple = 2131231123;

    public static final int m3_selection_control_ripple = 2131231124;

    public static final int m3_split_button_chevron_avd = 2131231125;

    public static final int m3_tabs_background = 2131231126;

    public static final int m3_tabs_line_indicator = 2131231127;

    public static final int m3_tabs_rounded_line_indicator = 2131231128;

    public static final int m3_tabs_transparent_background = 2131231129;

    public static final int magnifier = 2131231130;

    public static final int magnifier_night = 2131231131;

    public static final int material_cursor_drawable = 2131231132;

    public static final int material_ic_calendar_black_24dp = 2131231133;

    public static final int material_ic_clear_black_24dp = 2131231134;

    public static final int material_ic_edit_black_24dp = 2131231135;

    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231136;

    public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231137;

    public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231138;

    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231139;

    public static final int material_ic_menu_arrow_down_black_24dp = 2131231140;

    public static final int material_ic_menu_arrow_up_black_24dp = 2131231141;

    public static final int media_pause = 2131231142;

    public static final int media_play = 2131231143;

    public static final int media_progress = 2131231144;

    public static final int media_progress_shape = 2131231145;

    public static final int media_progress_thumb = 2131231146;

    public static final int media_quit = 2131231147;

    public static final int mtrl_bottomsheet_drag_handle = 2131231148;

    public static final int mtrl_checkbox_button = 2131231149;

    /**
     * mtrl_checkbox_button_checked_unchecked and mtrl_checkbox_button_unchecked_checked are
     * distinct values, 2131231150 and 2131231158. The same goes for the six
     * mtrl_checkbox_button_icon_ fields that name two states each, 2131231152 to 2131231157, so
     * swapping the two state words in a name selects a different field.
     */
    public static final int mtrl_checkbox_button_checked_unchecked = 2131231150;

    public static final int mtrl_checkbox_button_icon = 2131231151;

    public static final int mtrl_checkbox_button_icon_checked_indeterminate = 2131231152;

    public static final int mtrl_checkbox_button_icon_checked_unchecked = 2131231153;

    public static final int mtrl_checkbox_button_icon_indeterminate_checked = 2131231154;

    public static final int mtrl_checkbox_button_icon_indeterminate_unchecked = 2131231155;

    public static final int mtrl_checkbox_button_icon_unchecked_checked = 2131231156;

    public static final int mtrl_checkbox_button_icon_unchecked_indeterminate = 2131231157;

    public static final int mtrl_checkbox_button_unchecked_checked = 2131231158;

    public static final int mtrl_dialog_background = 2131231159;

    public static final int mtrl_dropdown_arrow = 2131231160;

    public static final int mtrl_ic_arrow_drop_down = 2131231161;

    public static final int mtrl_ic_arrow_drop_up = 2131231162;

    public static final int mtrl_ic_cancel = 2131231163;

    public static final int mtrl_ic_check_mark = 2131231164;

    public static final int mtrl_ic_checkbox_checked = 2131231165;

    public static final int mtrl_ic_checkbox_unchecked = 2131231166;

    public static final int mtrl_ic_error = 2131231167;

    public static final int mtrl_ic_indeterminate = 2131231168;

    public static final int mtrl_navigation_bar_item_background = 2131231169;

    public static final int mtrl_popupmenu_background = 2131231170;

    public static final int mtrl_popupmenu_background_overlay = 2131231171;

    public static final int mtrl_switch_thumb = 2131231172;

    public static final int mtrl_switch_thumb_checked = 2131231173;

    /**
     * Word order in these names picks the field. mtrl_switch_thumb_checked_pressed is 2131231174
     * while mtrl_switch_thumb_pressed_checked is 2131231177, and
     * mtrl_switch_thumb_pressed_unchecked is 2131231178 while mtrl_switch_thumb_unchecked_pressed
     * is 2131231181. All ten mtrl_switch_thumb fields hold different values.
     */
    public static final int mtrl_switch_thumb_checked_pressed = 2131231174;

    public static final int mtrl_switch_thumb_checked_unchecked = 2131231175;

    public static final int mtrl_switch_thumb_pressed = 2131231176;

    public static final int mtrl_switch_thumb_pressed_checked = 2131231177;

    public static final int mtrl_switch_thumb_pressed_unchecked = 2131231178;

    public static final int mtrl_switch_thumb_unchecked = 2131231179;

    public static final int mtrl_switch_thumb_unchecked_checked = 2131231180;

    public static final int mtrl_switch_thumb_unchecked_pressed = 2131231181;

    public static final int mtrl_switch_track = 2131231182;

    public static final int mtrl_switch_track_decoration = 2131231183;

    public static final int mtrl_tabs_default_indicator = 2131231184;

    public static final int navigation_empty_icon = 2131231185;

    public static final int notification_action_background = 2131231186;

    public static final int notification_bg = 2131231187;

    public static final int notification_bg_low = 2131231188;

    public static final int notification_bg_low_normal = 2131231189;

    public static final int notification_bg_low_pressed = 2131231190;

    public static final int notification_bg_normal = 2131231191;

    public static final int notification_bg_normal_pressed = 2131231192;

    public static final int notification_icon_background = 2131231193;

    public static final int notification_oversize_large_icon_bg = 2131231194;

    public static final int notification_template_icon_bg = 2131231195;

    public static final int notification_template_icon_low_bg = 2131231196;

    public static final int notification_tile_bg = 2131231197;

    public static final int notify_panel_notification_icon_bg = 2131231198;

    public static final int notyet = 2131231199;

    public static final int ondemand_overlay = 2131231200;

    public static final int pageinfo_warning_major = 2131231201;

    /**
     * The eight picture_frame fields take 2131231202 to 2131231209. The four _default_ ones come
     * first in the colour order green, red, white, yellow, then the four plain ones follow in the
     * same order. Each plain field is therefore exactly 4 above its _default_ namesake, for
     * example picture_frame_red at 2131231207 against picture_frame_default_red at 2131231203.
     */
    public static final int picture_frame_default_green = 2131231202;

    public static final int picture_frame_default_red = 2131231203;

    public static final int picture_frame_default_white = 2131231204;

    public static final int picture_frame_default_yellow = 2131231205;

    public static final int picture_frame_green = 2131231206;

    public static final int picture_frame_red = 2131231207;

    public static final int picture_frame_white = 2131231208;

    public static final int picture_frame_yellow = 2131231209;

    /**
     * Each pressed_state_ base field is directly followed by its _pressed form, one higher:
     * 2131231210 and 2131231211 for the grid footer pair, 2131231212 and 2131231213 for the
     * transparent pair.
     */
    public static final int pressed_state_grid_footer_background = 2131231210;

    public static final int pressed_state_grid_footer_background_pressed = 2131231211;

    public static final int pressed_state_transparent_background = 2131231212;

    public static final int pressed_state_transparent_background_pressed = 2131231213;

    public static final int progress_horizontal = 2131231214;

    public static final int reader_default_button = 2131231215;

    public static final int readerkit_jumptodialog_tabbackground = 2131231216;

    public static final int readerlogo_r = 2131231217;

    public static final int reading_end_of_publication_background = 2131231218;

    public static final int reading_end_of_publication_frame = 2131231219;

    public static final int refresh = 2131231220;

    public static final int rounded_corner_gray_background = 2131231221;

    public static final int rounded_rect_blue = 2131231222;

    public static final int rounded_rect_blue2 = 2131231223;

    public static final int rounded_rect_green = 2131231224;

    public static final int rounded_rect_red = 2131231225;

    public static final int rounded_rect_yellow = 2131231226;

    /**
     * The sc fields hold eight consecutive values, from sc01 at 2131231227 to sc03_2p at
     * 2131231234. Each name ending in p, sc02_3p and sc03_2p, sits one above the name it extends.
     */
    public static final int sc01 = 2131231227;

    public static final int sc02_1 = 2131231228;

    public static final int sc02_2 = 2131231229;

    public static final int sc02_3 = 2131231230;

    public static final int sc02_3p = 2131231231;

    public static final int sc03_1 = 2131231232;

    public static final int sc03_2 = 2131231233;

    public static final int sc03_2p = 2131231234;

    /**
     * scrubber_primary_mtrl_alpha and scrubber_track_mtrl_alpha repeat the stems of
     * abc_scrubber_primary_mtrl_alpha and abc_scrubber_track_mtrl_alpha without the prefix. They
     * hold 2131231235 and 2131231236 against 2131230820 and 2131230821, and the compiler cannot
     * tell such look-alikes apart, since both are plain ints.
     */
    public static final int scrubber_primary_mtrl_alpha = 2131231235;

    public static final int scrubber_track_mtrl_alpha = 2131231236;

    /**
     * The seven signin_button fields run from 2131231237 to 2131231243, with the bare
     * signin_button first and signin_button_trytheapp last.
     */
    public static final int signin_button = 2131231237;

    public static final int signin_button_createaccount = 2131231238;

    public static final int signin_button_s2 = 2131231239;

    public static final int signin_button_shopforbooks = 2131231240;

    public static final int signin_button_start_reading = 2131231241;

    public static final int signin_button_text_color = 2131231242;

    public static final int signin_button_trytheapp = 2131231243;

    public static final int startup_title = 2131231244;

    public static final int test_level_drawable = 2131231245;

    public static final int text_border = 2131231246;

    public static final int text_select_handle_left = 2131231247;

    public static final int text_select_handle_middle = 2131231248;

    public static final int text_select_handle_right = 2131231249;

    /**
     * textfield and its four state-named variants, _default, _disabled, _disabled_selected and
     * _selected, occupy 2131231250 to 2131231254 in that order.
     */
    public static final int textfield = 2131231250;

    public static final int textfield_default = 2131231251;

    public static final int textfield_disabled = 2131231252;

    public static final int textfield_disabled_selected = 2131231253;

    public static final int textfield_selected = 2131231254;

    public static final int toolbar_appicon_reader = 2131231255;

    /**
     * tooltip_frame_dark and tooltip_frame_light are one apart, dark first, at 2131231256 and
     * 2131231257. This is the same dark-then-light placement as the abc_ holo pairs.
     */
    public static final int tooltip_frame_dark = 2131231256;

    public static final int tooltip_frame_light = 2131231257;

    public static final int transparent_background = 2131231258;

    /**
     * The seven vpi__ fields, written with a double underscore, close the class at 2131231259 to
     * 2131231265. vpi__tab_indicator comes first, then the selected and unselected forms in sets
     * of three.
     */
    public static final int vpi__tab_indicator = 2131231259;

    public static final int vpi__tab_selected_focused_holo = 2131231260;

    public static final int vpi__tab_selected_holo = 2131231261;

    public static final int vpi__tab_selected_pressed_holo = 2131231262;

    public static final int vpi__tab_unselected_focused_holo = 2131231263;

    public static final int vpi__tab_unselected_holo = 2131231264;

    /**
     * Highest value in the class, 2131231265. Integer.MAX_VALUE is 2147483647, so adding more than
     * 16252382 to this field overflows int and wraps to a negative number. Lower fields leave
     * slightly more room, up to 16252887 for the lowest, 2131230760.
     */
    public static final int vpi__tab_unselected_pressed_holo = 2131231265;
}
