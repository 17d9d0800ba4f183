package app.resources;

import android.content.Context;

import com.draratro.drbd.reader.android.region.RegionSettingsFactory;

/**
 * Where the tutorial and help pages are: the tutorial pages (tutorial_home.html,
 * tutorial_reading.html) sit in the app's help folder among its assets; the help page is the
 * region's help address.
 */
public final class TutorialUrlUtil
{
    /** The tutorial pages shipped with the app, under assets_path + help_dir. */
    public static final int BASE_URL_ASSETS = 0;

    public static int baseUrlType = BASE_URL_ASSETS;

    private TutorialUrlUtil()
    {
    }

    /**
     * The folder the tutorial pages are in, without a trailing slash (callers add "/" and the
     * page name).
     */
    public static String getBaseUrl(int type, Context context)
    {
        String base = context.getString(ResourceIds.assets_path) + context.getString(ResourceIds.help_dir);
        // Trailing slashes are stripped so callers can add one "/" and the page name. For example,
        // "a/" + "help/" becomes "a/help".
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    public static String getHelpUrl(Context context)
    {
        // Read from the region settings on every call, so it follows the region currently set.
        return RegionSettingsFactory.getInstance().getStringValue("help");
    }
}
