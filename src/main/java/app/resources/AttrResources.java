package app.resources;

import com.draratro.drbd.reader.other.jp.R;

/**
 * Theme attribute ids, taken from the generated R.
 */
public abstract class AttrResources {
    /**
     * Attribute ids, not colours: resolve them against a theme before use.
     */
    public static final int colorAccent = R.attr.colorAccent;
    public static final int colorPrimary = R.attr.colorPrimary;
}
