/*
 * Holds integer identifiers as public static final int constants, one per name, for other classes
 * to read by name. Names are declared in ascending order and the values rise with them, from
 * 2131427328 at the top to 2131427498 at the bottom, so no two constants share a value. Most
 * neighbours differ by one, but the sequence steps by more in three places, so an identifier
 * cannot be computed from another by adding an offset.
 */
package app.resources;

/**
 * Being abstract and declaring no constructor, the class serves only as a namespace for its
 * fields. Each field is a compile-time constant, so javac copies the value into every class that
 * reads it, and callers see a change only after they are recompiled. The constants are also valid
 * switch case labels.
 */
public abstract class IntResourceIds {
    /**
     * First and lowest value; abc_config_activityShortDur follows at 2131427329, one higher,
     * matching its place in name order.
     */
    public static final int abc_config_activityDefaultDur = 2131427328;

    public static final int abc_config_activityShortDur = 2131427329;

    public static final int app_bar_elevation_anim_duration = 2131427330;

    public static final int bottom_sheet_slide_duration = 2131427331;

    public static final int cancel_button_image_alpha = 2131427332;

    public static final int config_tooltipAnimTime = 2131427333;

    /**
     * Four default_ constants run from 2131427334 to 2131427337, ordered by the text after the
     * prefix, so default_underline_indicator_fade_delay comes before fade_length.
     */
    public static final int default_circle_indicator_orientation = 2131427334;

    public static final int default_title_indicator_footer_indicator_style = 2131427335;

    public static final int default_underline_indicator_fade_delay = 2131427336;

    public static final int default_underline_indicator_fade_length = 2131427337;

    public static final int design_snackbar_text_max_lines = 2131427338;

    public static final int design_tab_indicator_anim_duration_ms = 2131427339;

    /**
     * Sixteen epub_device_margin_ constants, 2131427340 to 2131427355, cover each pairing of
     * one_page or two_page with landscape or portrait, and each pairing has bottom, left, right
     * and top in that alphabetical order.
     */
    public static final int epub_device_margin_one_page_landscape_bottom = 2131427340;

    public static final int epub_device_margin_one_page_landscape_left = 2131427341;

    public static final int epub_device_margin_one_page_landscape_right = 2131427342;

    public static final int epub_device_margin_one_page_landscape_top = 2131427343;

    public static final int epub_device_margin_one_page_portrait_bottom = 2131427344;

    public static final int epub_device_margin_one_page_portrait_left = 2131427345;

    public static final int epub_device_margin_one_page_portrait_right = 2131427346;

    public static final int epub_device_margin_one_page_portrait_top = 2131427347;

    public static final int epub_device_margin_two_page_landscape_bottom = 2131427348;

    public static final int epub_device_margin_two_page_landscape_left = 2131427349;

    public static final int epub_device_margin_two_page_landscape_right = 2131427350;

    public static final int epub_device_margin_two_page_landscape_top = 2131427351;

    public static final int epub_device_margin_two_page_portrait_bottom = 2131427352;

    public static final int epub_device_margin_two_page_portrait_left = 2131427353;

    public static final int epub_device_margin_two_page_portrait_right = 2131427354;

    public static final int epub_device_margin_two_page_portrait_top = 2131427355;

    /**
     * Sixteen epub_jp_ constants repeat the same suffixes in the same order, 2131427356 to
     * 2131427371, so each sits exactly 16 above its epub_device_margin_ twin:
     * one_page_landscape_bottom is 2131427340 there and 2131427356 here. That offset holds only
     * while both blocks keep sixteen entries and nothing is declared between them.
     */
    public static final int epub_jp_device_margin_one_page_landscape_bottom = 2131427356;

    public static final int epub_jp_device_margin_one_page_landscape_left = 2131427357;

    public static final int epub_jp_device_margin_one_page_landscape_right = 2131427358;

    public static final int epub_jp_device_margin_one_page_landscape_top = 2131427359;

    public static final int epub_jp_device_margin_one_page_portrait_bottom = 2131427360;

    public static final int epub_jp_device_margin_one_page_portrait_left = 2131427361;

    public static final int epub_jp_device_margin_one_page_portrait_right = 2131427362;

    public static final int epub_jp_device_margin_one_page_portrait_top = 2131427363;

    public static final int epub_jp_device_margin_two_page_landscape_bottom = 2131427364;

    public static final int epub_jp_device_margin_two_page_landscape_left = 2131427365;

    public static final int epub_jp_device_margin_two_page_landscape_right = 2131427366;

    public static final int epub_jp_device_margin_two_page_landscape_top = 2131427367;

    public static final int epub_jp_device_margin_two_page_portrait_bottom = 2131427368;

    public static final int epub_jp_device_margin_two_page_portrait_left = 2131427369;

    public static final int epub_jp_device_margin_two_page_portrait_right = 2131427370;

    public static final int epub_jp_device_margin_two_page_portrait_top = 2131427371;

    /**
     * The two exo_ constants differ only in the final disabled or enabled word and take 2131427372
     * and 2131427373.
     */
    public static final int exo_media_button_opacity_percentage_disabled = 2131427372;

    public static final int exo_media_button_opacity_percentage_enabled = 2131427373;

    /**
     * Value is 2131427375, two above exo_media_button_opacity_percentage_enabled; this is the
     * first of three places where the sequence steps by more than one.
     */
    public static final int google_play_services_version = 2131427375;

    /**
     * Twenty-eight grid_ constants follow, 2131427376 to 2131427403. Because of name order, the
     * grid_item_ names sit between grid_horizontal_spacing and grid_vertical_margin, with
     * grid_item_width last among them.
     */
    public static final int grid_column_count = 2131427376;

    public static final int grid_horizontal_margin = 2131427377;

    public static final int grid_horizontal_spacing = 2131427378;

    public static final int grid_item_download_badge_size = 2131427379;

    public static final int grid_item_expired_text_size = 2131427380;

    public static final int grid_item_expired_text_vertical_padding = 2131427381;

    public static final int grid_item_footer_enhanced_icon_height = 2131427382;

    public static final int grid_item_footer_icon_spacing = 2131427383;

    public static final int grid_item_footer_margin_bottom = 2131427384;

    public static final int grid_item_footer_margin_left = 2131427385;

    public static final int grid_item_footer_margin_right = 2131427386;

    public static final int grid_item_footer_margin_top = 2131427387;

    public static final int grid_item_footer_new_icon_size = 2131427388;

    public static final int grid_item_footer_spacing_between_title_and_new_icon = 2131427389;

    public static final int grid_item_footerfontsize = 2131427390;

    public static final int grid_item_imageheight = 2131427391;

    public static final int grid_item_progress_bar_height = 2131427392;

    public static final int grid_item_progress_bar_label_margin = 2131427393;

    public static final int grid_item_progress_bar_label_size = 2131427394;

    public static final int grid_item_progress_bar_label_spacing = 2131427395;

    public static final int grid_item_sample_text_size = 2131427396;

    public static final int grid_item_sample_text_vertical_padding = 2131427397;

    public static final int grid_item_statustag_text_size = 2131427398;

    public static final int grid_item_unpurchased_text_size = 2131427399;

    public static final int grid_item_unpurchased_text_vertical_padding = 2131427400;

    public static final int grid_item_width = 2131427401;

    public static final int grid_vertical_margin = 2131427402;

    public static final int grid_vertical_spacing = 2131427403;

    /**
     * Fourteen group_ constants, 2131427404 to 2131427417, reuse several grid_ suffixes such as
     * column_count, item_width and the footer margins, each with its own value.
     */
    public static final int group_column_count = 2131427404;

    public static final int group_horizontal_margin = 2131427405;

    public static final int group_horizontal_spacing = 2131427406;

    public static final int group_item_footer_margin_bottom = 2131427407;

    public static final int group_item_footer_margin_left = 2131427408;

    public static final int group_item_footer_margin_right = 2131427409;

    public static final int group_item_footer_margin_top = 2131427410;

    public static final int group_item_footer_spacing_between_title_and_count = 2131427411;

    public static final int group_item_footerfontsize = 2131427412;

    public static final int group_item_footerheight = 2131427413;

    public static final int group_item_imageheight = 2131427414;

    public static final int group_item_width = 2131427415;

    public static final int group_vertical_margin = 2131427416;

    public static final int group_vertical_spacing = 2131427417;

    /**
     * hide_password_duration is 2131427418, while show_password_duration is 2131427495. Name
     * order, not pairing, sets the values, so related names are not adjacent.
     */
    public static final int hide_password_duration = 2131427418;

    public static final int hybrid_bookshelf_gridview_for_group_num_columns = 2131427419;

    public static final int hybrid_title_page_indicator_truncation_size = 2131427420;

    /**
     * Nine list_ constants, 2131427421 to 2131427429, carry the expired, progress_bar, sample and
     * statustag suffixes also found under grid_item_, each with a distinct value.
     */
    public static final int list_expired_text_size = 2131427421;

    public static final int list_expired_text_vertical_padding = 2131427422;

    public static final int list_progress_bar_height = 2131427423;

    public static final int list_progress_bar_label_margin = 2131427424;

    public static final int list_progress_bar_label_size = 2131427425;

    public static final int list_progress_bar_label_spacing = 2131427426;

    public static final int list_sample_text_size = 2131427427;

    public static final int list_sample_text_vertical_padding = 2131427428;

    public static final int list_statustag_text_size = 2131427429;

    /**
     * The m3_ block spans 2131427430 to 2131427461. Badge, button, card and chip entries come
     * first, then the m3_sys_ entries.
     */
    public static final int m3_badge_max_number = 2131427430;

    public static final int m3_btn_anim_delay_ms = 2131427431;

    public static final int m3_btn_anim_duration_ms = 2131427432;

    public static final int m3_card_anim_delay_ms = 2131427433;

    public static final int m3_card_anim_duration_ms = 2131427434;

    public static final int m3_chip_anim_duration = 2131427435;

    /**
     * Sixteen motion durations, four numbered steps in each of extra_long, long, medium and short,
     * take 2131427436 to 2131427451; m3_sys_motion_path follows at 2131427452.
     */
    public static final int m3_sys_motion_duration_extra_long1 = 2131427436;

    public static final int m3_sys_motion_duration_extra_long2 = 2131427437;

    public static final int m3_sys_motion_duration_extra_long3 = 2131427438;

    public static final int m3_sys_motion_duration_extra_long4 = 2131427439;

    public static final int m3_sys_motion_duration_long1 = 2131427440;

    public static final int m3_sys_motion_duration_long2 = 2131427441;

    public static final int m3_sys_motion_duration_long3 = 2131427442;

    public static final int m3_sys_motion_duration_long4 = 2131427443;

    public static final int m3_sys_motion_duration_medium1 = 2131427444;

    public static final int m3_sys_motion_duration_medium2 = 2131427445;

    public static final int m3_sys_motion_duration_medium3 = 2131427446;

    public static final int m3_sys_motion_duration_medium4 = 2131427447;

    public static final int m3_sys_motion_duration_short1 = 2131427448;

    public static final int m3_sys_motion_duration_short2 = 2131427449;

    public static final int m3_sys_motion_duration_short3 = 2131427450;

    public static final int m3_sys_motion_duration_short4 = 2131427451;

    public static final int m3_sys_motion_path = 2131427452;

    /**
     * Nine shape corner family constants take 2131427453 to 2131427461; extra_extra_large comes
     * first because extra_extra sorts before extra_large.
     */
    public static final int m3_sys_shape_corner_extra_extra_large_corner_family = 2131427453;

    public static final int m3_sys_shape_corner_extra_large_corner_family = 2131427454;

    public static final int m3_sys_shape_corner_extra_large_increased_corner_family = 2131427455;

    public static final int m3_sys_shape_corner_extra_small_corner_family = 2131427456;

    public static final int m3_sys_shape_corner_full_corner_family = 2131427457;

    public static final int m3_sys_shape_corner_large_corner_family = 2131427458;

    public static final int m3_sys_shape_corner_large_increased_corner_family = 2131427459;

    public static final int m3_sys_shape_corner_medium_corner_family = 2131427460;

    public static final int m3_sys_shape_corner_small_corner_family = 2131427461;

    /**
     * Six material_motion_duration_ constants take 2131427462 to 2131427467, then
     * material_motion_path takes 2131427468.
     */
    public static final int material_motion_duration_long_1 = 2131427462;

    public static final int material_motion_duration_long_2 = 2131427463;

    public static final int material_motion_duration_medium_1 = 2131427464;

    public static final int material_motion_duration_medium_2 = 2131427465;

    public static final int material_motion_duration_short_1 = 2131427466;

    public static final int material_motion_duration_short_2 = 2131427467;

    public static final int material_motion_path = 2131427468;

    /**
     * Value is 2131427470, two above material_motion_path at 2131427468; the mtrl_ block then
     * climbs by one up to 2131427490.
     */
    public static final int mtrl_badge_max_character_count = 2131427470;

    public static final int mtrl_btn_anim_delay_ms = 2131427471;

    public static final int mtrl_btn_anim_duration_ms = 2131427472;

    public static final int mtrl_calendar_header_orientation = 2131427473;

    public static final int mtrl_calendar_selection_text_lines = 2131427474;

    public static final int mtrl_calendar_year_selector_span = 2131427475;

    public static final int mtrl_card_anim_delay_ms = 2131427476;

    public static final int mtrl_card_anim_duration_ms = 2131427477;

    public static final int mtrl_chip_anim_duration = 2131427478;

    /**
     * Eight mtrl_switch_ constants, 2131427479 to 2131427486, made up of four thumb durations, two
     * thumb viewport entries and two track viewport entries.
     */
    public static final int mtrl_switch_thumb_motion_duration = 2131427479;

    public static final int mtrl_switch_thumb_post_morphing_duration = 2131427480;

    public static final int mtrl_switch_thumb_pre_morphing_duration = 2131427481;

    public static final int mtrl_switch_thumb_pressed_duration = 2131427482;

    public static final int mtrl_switch_thumb_viewport_center_coordinate = 2131427483;

    public static final int mtrl_switch_thumb_viewport_size = 2131427484;

    public static final int mtrl_switch_track_viewport_height = 2131427485;

    public static final int mtrl_switch_track_viewport_width = 2131427486;

    public static final int mtrl_tab_indicator_anim_duration_ms = 2131427487;

    /**
     * mtrl_view_gone, mtrl_view_invisible and mtrl_view_visible hold three consecutive values,
     * 2131427488 to 2131427490.
     */
    public static final int mtrl_view_gone = 2131427488;

    public static final int mtrl_view_invisible = 2131427489;

    public static final int mtrl_view_visible = 2131427490;

    public static final int notification_item_category_corner_radius = 2131427491;

    /**
     * Value is 2131427495, four above notification_item_category_corner_radius at 2131427491; this
     * is the largest step in the sequence.
     */
    public static final int show_password_duration = 2131427495;

    public static final int status_bar_notification_info_maxnum = 2131427496;

    public static final int thumbnail_cache_size = 2131427497;

    /**
     * Last and highest value, 2131427498, one above thumbnail_cache_size.
     */
    public static final int thumbnail_grid_column_number = 2131427498;
}
