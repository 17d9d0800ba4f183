/*
 * Copies reader settings between the app's stored preferences (AppPreferencesIf) and an
 * IEpubSetting used by the epub reader. loadSetting reads each preference, converts it with the
 * private converters into the reader's form and fills a new setting; saveSetting converts the
 * reader's values back and writes them under the same keys. The book type picks which
 * page-transition key is used, whether the background is read or saved, and whether the omfmode
 * flag applies. The Scroll and VScroll transitions have no transition id of their own; they become
 * omf view plus an option mode, and are turned back into names on save.
 */
package com.draratro.drbd.mobile.reader.librarycode.ReaderKit2;

import android.content.Context;

import com.draratro.drbd.epubreader2.EpubSetting;
import com.draratro.drbd.epubreader2.IEpubSetting;
import com.draratro.drbd.mobile.reader.librarycode.activities.ReaderKitActivity.BookTypeEnum;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums.LineHeightEnum;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums.ReaderKitPageTransitionEnum;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;

import app.resources.ArrayResourceIds;

public class ReaderKitSettingUtil {

	/**
	 * Ids 0 to 2 round-trip with convertBackgroundStringToId; any other id falls back to "Day",
	 * the same as id 0.
	 */
	private static String convertBackgroundIdToString(int id) {
		if (0 == id) {
			return "Day";
		} else if (1 == id) {
			return "Night";
		} else if (2 == id) {
			return "Paper";
		} else {
			return "Day"; // default 
		}
	}
	
	/**
	 * Calling equals on the literal makes a null style give 0 rather than throw.
	 */
	private static int convertBackgroundStringToId(String backGround) {
		if ("Day".equals(backGround)) {
			return 0;
		} else if ("Night".equals(backGround)) {
			return 1;
		} else if ("Paper".equals(backGround)) {
			return 2;
		} else {
			return 0; // default
		}
	}
	
	/**
	 * The cast truncates toward zero, so 0.5 gives 127.5, which is stored as 127.
	 */
	private static int convertBrightnessPercentToValue(float brightnessValue) {
		return (int) (brightnessValue * 255);
	}
	
	/**
	 * Maps the stored 0–255 value to a fraction: 255 gives 1.0, and the default of 100 used in
	 * loadSetting gives about 0.39.
	 */
	private static float convertBrightnessValueToPercent(int brightness) {
		return (float)brightness / (float)255;
	}
	
	/**
	 * Finds the first epub scale entry at least as large as the stored size and returns the reader
	 * scale entry at the same index. For example, with epub entries 40, 50, 60 at indexes 0 to 2,
	 * a size of 55 picks index 2. If no entry matches, or the reader array is shorter, it returns
	 * reader index 2, so that array needs at least three entries.
	 */
	private static int convertFontsizeReaderappToReaderkit(Context context, int fontsizeReaderapp) {
		int[] epubFontScaleJp = context.getResources().getIntArray(ArrayResourceIds.epub_font_scale_jp);
		int[] readerkitFontScaleJp = context.getResources().getIntArray(ArrayResourceIds.readerkit_font_scale_jp);
		boolean useLargerFonts = AppPreferencesIf.getInstance().getBoolValue("use_larger_fonts", false);

		for (int i = 0; i < epubFontScaleJp.length; i++) {
			if (i >= readerkitFontScaleJp.length) {
		        return readerkitFontScaleJp[2];
			}

			// With larger fonts on, both the threshold and the returned value are doubled, so a
			// stored 110 is compared against 60 × 2.
			if (fontsizeReaderapp <= epubFontScaleJp[i] * (useLargerFonts ? 2 : 1)) {
				return readerkitFontScaleJp[i] * (useLargerFonts ? 2 : 1);
			}
		}
		
		return readerkitFontScaleJp[2];
	}
	
	/**
	 * Reverse of the conversion above: the reader scale entries act as thresholds and the result
	 * comes from the epub scale, again with index 2 as the fallback.
	 */
	private static int convertFontsizeReaderkitToReaderapp(Context context, int fontsizeReaderkit) {
		int[] epubFontScaleJp = context.getResources().getIntArray(ArrayResourceIds.epub_font_scale_jp);
		int[] readerkitFontScaleJp = context.getResources().getIntArray(ArrayResourceIds.readerkit_font_scale_jp);
		boolean useLargerFonts = AppPreferencesIf.getInstance().getBoolValue("use_larger_fonts", false);

		for (int i = 0; i < readerkitFontScaleJp.length; i++) {
			if (i >= epubFontScaleJp.length) {
		        return epubFontScaleJp[2];
			}
			if (fontsizeReaderkit <= readerkitFontScaleJp[i] * (useLargerFonts ? 2 : 1)) {
				return epubFontScaleJp[i] * (useLargerFonts ? 2 : 1);
			}
		}
		
		return epubFontScaleJp[2];
	}
	
	/**
	 * Only ids 0 and 1 are known; any other id is saved as Default.
	 */
	private static String convertLineIntervalIdToString(int line_interval) {
		if (0 == line_interval) {
			return LineHeightEnum.Default.name();
		} else if (1 == line_interval) {
			return LineHeightEnum.Loose.name();
		} else {
			return LineHeightEnum.Default.name(); // default
		}
	}
	
	private static int convertLineIntervalStringToId(String line_interval) {
		if (LineHeightEnum.Default.name().equals(line_interval)) {
			return 0;
		} else if (LineHeightEnum.Loose.name().equals(line_interval)) {
			return 1;
		} else {
			return 0; // default
		}
	}
	
	/**
	 * When omf view is on, the transition id is ignored. Option mode 0 gives Scroll and any other
	 * mode gives VScroll, undoing the mapping in loadSetting.
	 */
	private static String convertPageTurnEffectIdToString(int pageEffectId, boolean isOmfView, int omfOptionMode) {
		if (! isOmfView) {
			switch (pageEffectId) {
				case 5:
					return ReaderKitPageTransitionEnum.NoneGl.name();
				case 0:
					return ReaderKitPageTransitionEnum.None.name();
				case 1:
					return ReaderKitPageTransitionEnum.Slide.name();
				case 3:
					return ReaderKitPageTransitionEnum.SlideGl.name();
				case 2:
					return ReaderKitPageTransitionEnum.PeelGl.name();
				case -1:
					return ReaderKitPageTransitionEnum.Scroll.name();
				case -2:
					return ReaderKitPageTransitionEnum.VScroll.name();
				default:
					return ReaderKitPageTransitionEnum.None.name();
			}
		} else {
			if (omfOptionMode == 0) {
				return ReaderKitPageTransitionEnum.Scroll.name();
			} else {
				return ReaderKitPageTransitionEnum.VScroll.name();
			}
		}
	}
	
	/**
	 * The ids are not in name order. -1 and -2 exist only inside this class and loadSetting turns
	 * them into omf settings. Null or unknown names give 0 (None).
	 */
	private static int convertPageTurnEffectStringToId(String pageEffectName) {
		if (ReaderKitPageTransitionEnum.None.name().equals(pageEffectName)) {
			return 0;
		} else if (ReaderKitPageTransitionEnum.Slide.name().equals(pageEffectName)) {
			return 1;
		} else if (ReaderKitPageTransitionEnum.PeelGl.name().equals(pageEffectName)) {
			return 2;
		} else if (ReaderKitPageTransitionEnum.NoneGl.name().equals(pageEffectName)) {
			return 5;
		} else if (ReaderKitPageTransitionEnum.SlideGl.name().equals(pageEffectName)) {
			return 3;
		} else if (ReaderKitPageTransitionEnum.Scroll.name().equals(pageEffectName)) {
			return -1;
		} else if (ReaderKitPageTransitionEnum.VScroll.name().equals(pageEffectName)) {
			return -2;
		} else {
			return 0;
		}
	}

    /**
     * Builds a display label. For example, a fontsize of 60 with larger fonts on gives "60(x2)";
     * an unset size gives "0".
     */
    public static String getFontSize() {
        String fontSize = String.valueOf(AppPreferencesIf.getInstance().getIntValue("fontsize", 0));
        boolean isLargerFontSize = AppPreferencesIf.getInstance().getBoolValue("use_larger_fonts", false);
    	return fontSize + (isLargerFontSize ? "(x2)" : "");
    }

	private static String getInitValuePageTransitionFixed() {
        return ReaderKitPageTransitionEnum.None.name();
	}

	private static String getInitValuePageTransitionReflow() {
        return ReaderKitPageTransitionEnum.None.name();
	}

	/**
	 * The same key choice appears in loadSetting and saveSetting and must stay in step with them,
	 * or the three would read and write different preferences.
	 */
	public static String getPageTurnEffectFixed() {
		String key;
		if (!AppPreferencesIf.getInstance().getBoolValue("viewer_use_always_key")) {
			key = "PageTransitionEpubFixedSv";
		} else {
			key = "PageTransitionEpubFixed";
		}
		return AppPreferencesIf.getInstance().getStringValue(key, getInitValuePageTransitionFixed());
	}

	public static String getPageTurnEffectReflow() {
        return AppPreferencesIf.getInstance().getStringValue("PageTransitionEpubReflow", getInitValuePageTransitionReflow());
	}

	/**
	 * Unlike loadSetting, no default of 100 is passed here.
	 */
	public static float getScreenBrightness() {
		return convertBrightnessValueToPercent(AppPreferencesIf.getInstance()
				.getIntValue("brightness"));
	}
	
	/**
	 * Any stored style other than exactly "Night", including "Paper", counts as light.
	 */
	public static boolean isLightPageStyle() {
		String pageStyle = AppPreferencesIf.getInstance().getStringValue(
				"PageStyle", 
				"Day");
		return !pageStyle.equals("Night");
	}
	
	public static boolean isStatusBarShownAlways() {
		return AppPreferencesIf.getInstance().getBoolValue(
				"show_statusbar_always", false);
	}
	
	public static IEpubSetting loadSetting(Context context, String epubKey, BookTypeEnum bookType) {
		int pageEffectId;
		String pageStyle;

		IEpubSetting setting = EpubSetting.newInstance(null, epubKey);
		
		// The flag is stored as a string. Boolean.valueOf is true only for "true" (any case), so
		// other stored text means manual brightness.
		boolean autoBrightness = Boolean.valueOf(AppPreferencesIf.getInstance().getStringValue(
				"auto_brightness", "true"));
		if (autoBrightness) {
			// -1 lets the system control the brightness
			setting.setScreenBrightness(-1.0F);
		} else {
			int brightnessValue = AppPreferencesIf.getInstance().getIntValue(
					"brightness", 
					100);
			setting.setScreenBrightness(convertBrightnessValueToPercent(brightnessValue));
		}

		// The stored size is in the app's scale, with 60 as the default, and is converted to the
		// reader's font ratio.
		int fontsize = AppPreferencesIf.getInstance().getIntValue(
				"fontsize", 
				60);
		setting.setFontRatio(convertFontsizeReaderappToReaderkit(context, fontsize));

		String pageTurnEffectKey;
		String defaultPageTurnEffect;
		if (bookType == BookTypeEnum.Reflow) {
			pageTurnEffectKey = "PageTransitionEpubReflow";
			defaultPageTurnEffect = getInitValuePageTransitionReflow();
		} else {
			if (!AppPreferencesIf.getInstance().getBoolValue("viewer_use_always_key")) {
				pageTurnEffectKey = "PageTransitionEpubFixedSv";
			} else {
				pageTurnEffectKey = "PageTransitionEpubFixed";
			}
			defaultPageTurnEffect = getInitValuePageTransitionFixed();
		}
		String pageTransitionName = AppPreferencesIf
				.getInstance().getStringValue(pageTurnEffectKey, defaultPageTurnEffect);
		pageEffectId = convertPageTurnEffectStringToId(pageTransitionName);
		// Scroll (-1) and VScroll (-2) both use transition 1 with omf view on; only the option
		// mode, 0 or 1, tells them apart.
		if (pageEffectId == -1) {
			setting.setPageTransition(1);
			setting.setOmfView(true);
			setting.setOmfOptionMode(0);
		} else if (pageEffectId == -2) {
			setting.setPageTransition(1);
			setting.setOmfView(true);
			setting.setOmfOptionMode(1);
		} else {
			setting.setPageTransition(pageEffectId);
		}
		
		String lineHeightStr = AppPreferencesIf.getInstance().getStringValue(
				"LineHeight",
				LineHeightEnum.Default.name());
		setting.setLineHeight(convertLineIntervalStringToId(lineHeightStr));
		// Fixed-layout books always get background 0, whatever PageStyle holds; saveSetting
		// likewise stores PageStyle only for reflow books.
		if (bookType == BookTypeEnum.Fixed) {
			setting.setBackground(0);
		} else {
			pageStyle = AppPreferencesIf.getInstance().getStringValue(
					"PageStyle", 
					"Day");
			setting.setBackground(convertBackgroundStringToId(pageStyle));
		}
		
		setting.setNode(AppPreferencesIf.getInstance().getBoolValue(
				"page_nodo", true));
		
		setting.setTurnByVolumeKey(
				AppPreferencesIf.getInstance().getBoolValue(
						"TurnByVolumeKey", 
						true));
		
		setting.setEnableAutoStart(
				AppPreferencesIf.getInstance().getBoolValue(
						"AudioAutoPlay", 
						false));
		
		// This runs after the transition block, so when the always key is set, the stored omfmode
		// overrides the omf view that Scroll or VScroll turned on.
		if (bookType == BookTypeEnum.Fixed) {
			if (AppPreferencesIf.getInstance().getBoolValue("viewer_use_always_key")) {
				// If always use old preference is checked, then use the stored omf mode setting.
				setting.setOmfView(AppPreferencesIf.getInstance().getBoolValue("omfmode", false));
			}
		}
		// Enable magnifier.
		setting.enableMagnify(true);
		setting.enableQuickZoom(true);
		return setting;
	}
	
	public static void saveSetting(Context context, IEpubSetting setting, BookTypeEnum bookType) {
		
		// -1.0 means brightness is left to the system, so the last manual brightness stays stored
		// unchanged.
		float percentBrightness = setting.getScreenBrightness();
		if (percentBrightness != -1.0F) {
			int brightness = convertBrightnessPercentToValue(percentBrightness);
			AppPreferencesIf.getInstance().setIntValue("brightness", brightness);
		}
		
		// Stored as "true" or "false" text, to match how loadSetting and useSystemScreenSetting
		// parse it.
		String value = String.valueOf(percentBrightness == -1.0F);
		AppPreferencesIf.getInstance().setStringValue("auto_brightness", value);
		
		// Goes through the reverse scale lookup, so a font ratio between two scale entries is
		// saved as the next entry up.
		int fontsize = convertFontsizeReaderkitToReaderapp(context, setting.getFontRatio());
		AppPreferencesIf.getInstance().setIntValue("fontsize", fontsize);
		
		String pageTurnEffectKey;
		if (bookType == BookTypeEnum.Reflow) {
			pageTurnEffectKey = "PageTransitionEpubReflow";
		} else {
			if (!AppPreferencesIf.getInstance().getBoolValue("viewer_use_always_key")) {
				pageTurnEffectKey = "PageTransitionEpubFixedSv";
			} else {
				pageTurnEffectKey = "PageTransitionEpubFixed";
			}
		}
		// When omf view is on, its option mode decides the saved name instead of the transition
		// id.
		String pageEffect = convertPageTurnEffectIdToString(
				setting.getPageTransition(), 
				setting.getOmfView(), 
				setting.getOmfOptionMode());
		AppPreferencesIf
			.getInstance()
			.setStringValue(pageTurnEffectKey, pageEffect);
		
		String lineInterval = convertLineIntervalIdToString(setting.getLineHeight());
		AppPreferencesIf
			.getInstance()
			.setStringValue("LineHeight", lineInterval);
		
		if (bookType == BookTypeEnum.Reflow) {
			String background = convertBackgroundIdToString(setting.getBackground());
			AppPreferencesIf
				.getInstance()
				.setStringValue("PageStyle", background);
		}
		
		boolean isPageNodo = setting.getNode();
		AppPreferencesIf
			.getInstance()
			.setBoolValue("page_nodo", isPageNodo);
		
		boolean isTurnByVolumeKey = setting.getTurnByVolumeKey();
		AppPreferencesIf
			.getInstance()
			.setBoolValue("TurnByVolumeKey", isTurnByVolumeKey);
		
		boolean isAutoPlay = setting.enableAutoStart();
		AppPreferencesIf
			.getInstance()
			.setBoolValue("AudioAutoPlay", isAutoPlay);
		
		// Mirrors loadSetting, which reads omfmode back only for fixed-layout books when the
		// always key is set.
		if (bookType == BookTypeEnum.Fixed) {
			if (AppPreferencesIf.getInstance().getBoolValue("viewer_use_always_key")) {
				// If always use old preference is checked, then store the omf mode setting.
				boolean isOmfMode = setting.getOmfView();
				AppPreferencesIf
					.getInstance()
					.setBoolValue("omfmode", isOmfMode);
			}
		}
	}
	
	/**
	 * Parses the same way as loadSetting, so a missing preference counts as system brightness.
	 */
	public static boolean useSystemScreenSetting() {
		return Boolean.valueOf(AppPreferencesIf.getInstance().getStringValue(
				"auto_brightness", "true"));
	}
}
