package app.resources;

import com.draratro.drbd.reader.other.jp.R;

/**
 * Style and theme resource ids, taken from the generated R.
 */
public abstract class StyleIds {
    /**
     * Theme ids must be passed to setTheme before the content view is created, or the existing
     * views keep the old theme.
     */
    public static final int ReaderTheme = R.style.ReaderTheme;
    public static final int ReaderTheme_Settings = R.style.ReaderTheme_Settings;
    public static final int SwitchTextColorBlack = R.style.SwitchTextColorBlack;
    public static final int SwitchTextColorWhite = R.style.SwitchTextColorWhite;
    public static final int ThemeHoloLightDialogNoActionBar = R.style.ThemeHoloLightDialogNoActionBar;
}
