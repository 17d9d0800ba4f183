/*
 * Fourteen compile-time int constants; Java copies such values into each class that reads them, so
 * changing one means recompiling those classes.
 */
package app.resources;

public abstract class MiscResourceIds
{
    public static final int abc_action_bar_embed_tabs = 2131034112;
    public static final int abc_config_actionMenuItemAllCaps = 2131034113;
    public static final int default_circle_indicator_centered = 2131034114;
    public static final int default_circle_indicator_snap = 2131034115;
    public static final int default_line_indicator_centered = 2131034116;
    public static final int default_title_indicator_selected_bold = 2131034117;
    public static final int default_underline_indicator_fades = 2131034118;
    public static final int enable_system_alarm_service_default = 2131034119;
    public static final int enable_system_foreground_service_default = 2131034120;
    public static final int enable_system_job_service_default = 2131034121;
    public static final int hide_store_icon = 2131034122;
    public static final int hybrid_title_indicator_text_bold = 2131034123;
    public static final int mtrl_btn_textappearance_all_caps = 2131034124;
    /**
     * All values in this class are distinct, but the sequence is not contiguous: it skips one
     * value just before this constant.
     */
    public static final int workmanager_test_configuration = 2131034126;
}
