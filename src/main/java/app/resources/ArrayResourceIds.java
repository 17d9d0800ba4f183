/*
 * Five compile-time int constants; Java inlines such values into every class that reads them, so
 * editing one requires recompiling those classes.
 */
package app.resources;

public abstract class ArrayResourceIds
{
    public static final int ARRAY_EULA_FILES = 2130903040;
    public static final int ARRAY_EULA_LOCALE_CODES = 2130903041;
    public static final int epub_font_scale_jp = 2130903045;
    public static final int exo_controls_playback_speeds = 2130903046;
    public static final int readerkit_font_scale_jp = 2130903047;
}
