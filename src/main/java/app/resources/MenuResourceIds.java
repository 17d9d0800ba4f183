/*
 * Holds 26 integer identifiers as public static final int constants, declared in ascending name
 * order, with values rising by exactly one from 2131689472 to 2131689497, so each name maps to one
 * value and back.
 */
package app.resources;

/**
 * Abstract and without a constructor, the class is used only through its static fields. As
 * compile-time constants they are copied into the classes that read them and can be used as switch
 * case labels.
 */
public abstract class MenuResourceIds {
    public static final int options_menu_all_listgridview = 2131689472;

    /**
     * Each multiselectview name is followed by variants that add _entitlement or _single, one
     * value higher per variant; options_menu_books_multiselectview_single is 2131689475.
     */
    public static final int options_menu_books_multiselectview = 2131689473;

    public static final int options_menu_books_multiselectview_entitlement = 2131689474;

    public static final int options_menu_books_multiselectview_single = 2131689475;

    public static final int options_menu_collection_listgridview = 2131689476;

    public static final int options_menu_collection_multiselectview = 2131689477;

    public static final int options_menu_collection_multiselectview_single = 2131689478;

    public static final int options_menu_development_feature = 2131689479;

    public static final int options_menu_groupitemsview = 2131689480;

    public static final int options_menu_groupsview = 2131689481;

    public static final int options_menu_home = 2131689482;

    public static final int options_menu_home_multiselectview = 2131689483;

    public static final int options_menu_home_multiselectview_single = 2131689484;

    public static final int options_menu_item_info = 2131689485;

    public static final int options_menu_item_info_sideloaded = 2131689486;

    public static final int options_menu_item_share = 2131689487;

    public static final int options_menu_notification = 2131689488;

    public static final int options_menu_recents = 2131689489;

    public static final int options_menu_recents_multiselectview = 2131689490;

    public static final int options_menu_recents_multiselectview_single = 2131689491;

    public static final int options_menu_recommendations = 2131689492;

    public static final int options_menu_search = 2131689493;

    public static final int options_menu_search_multi_or_single_select = 2131689494;

    public static final int options_menu_storeviewer = 2131689495;

    public static final int options_menu_storeviewer_embedded = 2131689496;

    /**
     * This is the only name without the options_menu_ prefix; it sorts after them and takes the
     * last value.
     */
    public static final int select_action_menu = 2131689497;
}
