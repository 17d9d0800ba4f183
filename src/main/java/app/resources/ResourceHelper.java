package app.resources;

import android.content.Context;

/**
 * Reads a string resource through the given context.
 */
public final class ResourceHelper {

    private ResourceHelper() {
    }

    /**
     * An unknown id throws Resources.NotFoundException. The text follows the locale of the given
     * context.
     */
    public static String getString(int id, Context context) {
        return context.getString(id);
    }
}
