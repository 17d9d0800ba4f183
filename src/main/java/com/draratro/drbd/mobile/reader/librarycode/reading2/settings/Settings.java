/*
 * Builds the registry of reader settings: the constructor creates a Setting for each SettingEnum
 * key it uses, stores it in a TreeMap, and gives some of them defaults through updateSetting. The
 * typed getters look up an entry by key and cast it, so the cast, not the map, decides the value
 * type callers see. updateSetting sets the value, then visibility, then enables the setting, and
 * each step fires that Setting's events. detach clears the listeners of all entries but leaves the
 * entries and their values in place.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.settings;

import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums.ComicViewEnum;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums.DocumentType;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums.LineHeightEnum;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums.MarginsEnum;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums.PageFlowEnum;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums.PageOrientationEnum;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums.PageShiftEnum;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums.PageTransitionDirectionEnum;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums.PageTransitionEnum;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums.PagesVisibleEnum;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums.ScreenOrientationEnum;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums.SettingEnum;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums.TextAlignmentEnum;
import com.draratro.drbd.mobile.reader.librarycode.reading2.graphics.Color;
import com.draratro.drbd.mobile.reader.librarycode.reading2.model.ContentMargins;
import com.draratro.drbd.mobile.reader.librarycode.reading2.model.PageMargins;
import com.draratro.drbd.mobile.reader.librarycode.reading2.model.PageThemeModel;

import java.util.TreeMap;

public class Settings {
	/**
	 * A TreeMap keyed by an enum sorts by the constants' declaration order, so detach visits the
	 * settings in that order.
	 */
	public final TreeMap<SettingEnum, Setting<?>> settings = new TreeMap<SettingEnum, Setting<?>>();
	
	/**
	 * Entries with no updateSetting call keep a null value and start visible and enabled; the
	 * defaults set here fire events before any listener can register, so they reach nobody.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Settings() {
		// Create instances of the settings, and register several
		// settings with default values.
		
		this.createSetting(SettingEnum.FontScale, new Setting<Integer>(SettingEnum.FontScale));
		// The value is an int[], whose equals compares identity, so setValue logs any new array
		// instance even with equal contents, and the log shows the array's identity string rather
		// than its elements.
		this.createSetting(SettingEnum.FontScaleArray, new Setting<int[]>(SettingEnum.FontScaleArray));
		this.createSetting(SettingEnum.PageFlow, new Setting<PageFlowEnum>(SettingEnum.PageFlow));
		this.createSetting(SettingEnum.PageMargins, new Setting<PageMargins>(SettingEnum.PageMargins));
		this.createSetting(SettingEnum.PageOrientation, new Setting<PageOrientationEnum>(SettingEnum.PageOrientation));
		this.createSetting(SettingEnum.PageShift, new Setting<PageShiftEnum>(SettingEnum.PageShift));
		this.createSetting(SettingEnum.PageTransition, new Setting<PageTransitionEnum>(SettingEnum.PageTransition));
		this.createSetting(SettingEnum.Margins, new Setting<MarginsEnum>(SettingEnum.Margins));
		// Margins is declared as a MarginsEnum setting and gets no default here; the ContentMargins
		// default belongs to MarginValues, which readers of getMarginValueSetting receive.
		this.createSetting(SettingEnum.MarginValues, new Setting<ContentMargins>(SettingEnum.MarginValues));
		// Each setting was just created enabled, so the setValue inside updateSetting accepts the
		// default.
		this.updateSetting(SettingEnum.MarginValues, new ContentMargins(), true);
		this.createSetting(SettingEnum.LineHeight, new Setting<LineHeightEnum>(SettingEnum.LineHeight));
		this.createSetting(SettingEnum.PageTheme, new Setting<PageThemeModel>(SettingEnum.PageTheme));
		// The held value is the PageThemeModel.defaultTheme reference itself, because setValue
		// assigns without copying.
		this.updateSetting(SettingEnum.PageTheme, PageThemeModel.defaultTheme, true);
		this.createSetting(SettingEnum.PageTransitionDirection, new Setting<PageTransitionDirectionEnum>(SettingEnum.PageTransitionDirection));
		this.updateSetting(SettingEnum.PageTransitionDirection, PageTransitionDirectionEnum.Horizontal, true);
		this.createSetting(SettingEnum.PagesVisible, new Setting<PagesVisibleEnum>(SettingEnum.PagesVisible));
		this.createSetting(SettingEnum.ScreenOrientation, new Setting<ScreenOrientationEnum>(SettingEnum.ScreenOrientation));
		this.createSetting(SettingEnum.TextAlignment, new Setting<TextAlignmentEnum>(SettingEnum.TextAlignment));
		this.createSetting(SettingEnum.HighlightColor, new Setting<Color>(SettingEnum.HighlightColor));
		// The colors are parsed from hex strings once, at construction, and all four color
		// settings start visible.
		this.updateSetting(SettingEnum.HighlightColor, Color.parseColor("#66ffe400"), true);
		this.createSetting(SettingEnum.SelectionColor, new Setting<Color>(SettingEnum.SelectionColor));
		this.updateSetting(SettingEnum.SelectionColor, Color.parseColor("#6679c3fb"), true);
		this.createSetting(SettingEnum.LinkHighlightColor, new Setting<Color>(SettingEnum.LinkHighlightColor));
		this.updateSetting(SettingEnum.LinkHighlightColor, Color.parseColor("#66ff0000"), true);
		this.createSetting(SettingEnum.SearchHighlightColor, new Setting<Color>(SettingEnum.SearchHighlightColor));
		this.updateSetting(SettingEnum.SearchHighlightColor, Color.parseColor("#3fFF4CC3"), true);
		this.createSetting(SettingEnum.SelectionStartHandleHorizontal, new Setting<Integer>(SettingEnum.SelectionStartHandleHorizontal));
		// The six selection handle and magnifier entries and OrientationHint default to 0,
		// autoboxed to Integer because updateSetting takes Object.
		this.updateSetting(SettingEnum.SelectionStartHandleHorizontal, 0, true);
		this.createSetting(SettingEnum.SelectionEndHandleHorizontal, new Setting<Integer>(SettingEnum.SelectionEndHandleHorizontal));
		this.updateSetting(SettingEnum.SelectionEndHandleHorizontal, 0, true);
		this.createSetting(SettingEnum.SelectionStartHandleVertical, new Setting<Integer>(SettingEnum.SelectionStartHandleVertical));
		this.updateSetting(SettingEnum.SelectionStartHandleVertical, 0, true);
		this.createSetting(SettingEnum.SelectionEndHandleVertical, new Setting<Integer>(SettingEnum.SelectionEndHandleVertical));
		this.updateSetting(SettingEnum.SelectionEndHandleVertical, 0, true);
		this.createSetting(SettingEnum.SelectionMagnifierHorizontal, new Setting<Integer>(SettingEnum.SelectionMagnifierHorizontal));
		this.updateSetting(SettingEnum.SelectionMagnifierHorizontal, 0, true);
		this.createSetting(SettingEnum.SelectionMagnifierVertical, new Setting<Integer>(SettingEnum.SelectionMagnifierVertical));
		this.updateSetting(SettingEnum.SelectionMagnifierVertical, 0, true);
		this.createSetting(SettingEnum.OrientationHint, new Setting<Integer>(SettingEnum.OrientationHint));
		this.updateSetting(SettingEnum.OrientationHint, 0, true);
		this.createSetting(SettingEnum.ComicView, new Setting<ComicViewEnum>(SettingEnum.ComicView));
		// ComicView is the only entry given visibility false, so it starts hidden yet enabled,
		// since updateSetting always enables.
		this.updateSetting(SettingEnum.ComicView, ComicViewEnum.Normal, false);
	}
	
	public void detach() {
		// Calls detach on each stored Setting; the map keeps every entry and value, so the getters
		// still work afterwards.
		for(SettingEnum key : this.settings.keySet()) {
			this.settings.get(key).detach();
		}
	}
	
	/**
	 * Each getter below is a map lookup plus an unchecked cast; every key they use is created in
	 * the constructor, so none returns null unless the public map is changed.
	 */
	public Setting<ComicViewEnum> getComicViewSetting() {
		return this.getSetting(SettingEnum.ComicView);
	}

	/**
	 * Returns the type of the current document.
	 * @return always {@link DocumentType#UNKNOWN}
	 */
	public DocumentType getDocumentType() {
		// Reads no setting, so the result never depends on this object's state.
		return DocumentType.UNKNOWN;
	}

	public Setting<int[]> getFontScaleArraySetting() {
		return this.getSetting(SettingEnum.FontScaleArray);
	}

	public Setting<Integer> getFontScaleSetting() {
		return this.getSetting(SettingEnum.FontScale);
	}

	public Setting<Color> getHighlightColorSetting() {
		return this.getSetting(SettingEnum.HighlightColor);
	}

	public Setting<LineHeightEnum> getLineHeightSetting() {
		return this.getSetting(SettingEnum.LineHeight);
	}

	public Setting<Color> getLinkHighlightColorSetting() {
		return this.getSetting(SettingEnum.LinkHighlightColor);
	}

	public Setting<MarginsEnum> getMarginSetting() {
		return this.getSetting(SettingEnum.Margins);
	}

	public Setting<ContentMargins> getMarginValueSetting() {
		return this.getSetting(SettingEnum.MarginValues);
	}

	public Setting<Integer> getOrientationHintResourceId() {
		return this.getSetting(SettingEnum.OrientationHint);
	}

	public Setting<PageFlowEnum> getPageFlowSetting() {
		return this.getSetting(SettingEnum.PageFlow);
	}

	public Setting<PageMargins> getPageMargins() {
		return this.getSetting(SettingEnum.PageMargins);
	}

	public Setting<PageOrientationEnum> getPageOrientationSetting() {
		return this.getSetting(SettingEnum.PageOrientation);
	}
	
	public Setting<PageShiftEnum> getPageShiftSetting() {
		return this.getSetting(SettingEnum.PageShift);
	}
	
	public Setting<PageThemeModel> getPageThemeSetting() {
		return this.getSetting(SettingEnum.PageTheme);
	}

	public Setting<PageTransitionDirectionEnum> getPageTransitionDirectionSetting() {
		return this.getSetting(SettingEnum.PageTransitionDirection);
	}

	public Setting<PageTransitionEnum> getPageTransitionSetting() {
		return this.getSetting(SettingEnum.PageTransition);
	}

	public Setting<PagesVisibleEnum> getPagesVisibleSetting() {
		return this.getSetting(SettingEnum.PagesVisible);
	}

	public Setting<ScreenOrientationEnum> getScreenOrientationSetting() {
		return this.getSetting(SettingEnum.ScreenOrientation);
	}

	public Setting<Color> getSearchHighlightColorSetting() {
		return this.getSetting(SettingEnum.SearchHighlightColor);
	}

	public Setting<Color> getSelectionColorSetting() {
		return this.getSetting(SettingEnum.SelectionColor);
	}

	public Setting<Integer> getSelectionEndHandleHorizontalResourceId() {
		return this.getSetting(SettingEnum.SelectionEndHandleHorizontal);
	}

	public Setting<Integer> getSelectionEndHandleVerticalResourceId() {
		return this.getSetting(SettingEnum.SelectionEndHandleVertical);
	}

	public Setting<Integer> getSelectionMagnifierHorizontal() {
		return this.getSetting(SettingEnum.SelectionMagnifierHorizontal);
	}

	public Setting<Integer> getSelectionMagnifierVertical() {
		return this.getSetting(SettingEnum.SelectionMagnifierVertical);
	}

	public Setting<Integer> getSelectionStartHandleHorizontalResourceId() {
		return this.getSetting(SettingEnum.SelectionStartHandleHorizontal);
	}

	public Setting<Integer> getSelectionStartHandleVerticalResourceId() {
		return this.getSetting(SettingEnum.SelectionStartHandleVertical);
	}

	public Setting<TextAlignmentEnum> getTextAlignmentSetting() {
		return this.getSetting(SettingEnum.TextAlignment);
	}
	
	/**
	 * A repeated key replaces the earlier Setting in the map, and any listeners stay attached to
	 * the replaced instance.
	 */
	private <T> void createSetting(SettingEnum type, Setting<T> instance) {
		this.settings.put(type, instance);
	}

	@SuppressWarnings("unchecked")
	private <T> Setting<T> getSetting(SettingEnum type) {
		// The cast is unchecked: a caller binding T to the wrong type gets no error here, only a
		// ClassCastException where the value is used later. A null type makes the TreeMap throw
		// NullPointerException, and an absent key returns null.
		return (Setting<T>) this.settings.get((Object)type);
	}

	/**
	 * Helper method to update a setting's value and visibility in one go
	 * and enable it.
	 * @param setting the setting to update
	 * @param value the new value
	 * @param visibility whether the setting is visible
	 */
	@SuppressWarnings("unchecked")
	public final void updateSetting(SettingEnum setting, Object value, boolean visibility) {
		// The value arrives as Object, so nothing at compile time ties it to the setting's type; a
		// mismatch surfaces only when a typed getter's caller reads it.
		Setting<Object> setting_ = (Setting<Object>)this.getSetting(setting);
		// An unknown key is ignored without error.
		if ( setting_ != null ) {
			// The value is set before enabling, so on a setting disabled earlier setValue drops
			// the new value and only visibility and enabling take effect; userTriggered is always
			// false here.
			setting_.setValue(value, false);
			setting_.setVisible(visibility);
			// Listeners get six callbacks per call in value, visibility, enabled order, or four
			// when setValue was dropped.
			setting_.setEnabled(true);
		}
	}
}
