/*
 * Keeps the user's region code in a private preferences file and loads region data through
 * MultiRegionProcessor into two static maps, one keyed by region code and one by region name. It
 * also loads per-region string settings into an instance map that the typed getters read.
 * processMultiRegionAndGetRegionProps is the entry point: it either hands back the region map so a
 * region can be chosen, or loads settings for the stored region. The region maps are filled lazily
 * whenever the code map is empty. The region code is cached in a field after it is first read from
 * preferences.
 */
package com.draratro.drbd.reader.android.region;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.draratro.drbd.android.app.AppProcess;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public class RegionSettings implements IRegionSettings {

    /**
     * Holds the key under which the loaders put the country list version into a string map.
     */
    public class Keys {
        public final static String countryListVersion = "multiRegionCountryListVersion";
    }

    private final static String PREF_FILE_NAME = "multi_region.pref";
    private final static String PREF_KEY_VERSION = "COUNTRY_LIST_VERSION";
    private final static String PREF_KEY_REGION = "REGION_CODE";
    private final static String PREF_KEY_AUTH_URL = "HOME_AUTH_URL";
    /**
     * Pseudo-region code for "world"; getRegionPropsForCode builds its properties directly instead
     * of looking them up in the maps.
     */
    private final static String REGION_CODE_OF_WORLD = "--";
    /**
     * Resource name passed to dataHandler to find the display-name string for the world region.
     */
    private final static String STRING_CODE_REGION_WORLD = "STR_NONE";
    /**
     * Fallback region code, used when preferences or the device give no region.
     */
    private final static String COUNTRY_CODE_JAPAN = "JP";

    /**
     * Both maps are static, so every instance and caller shares them; they are cleared and
     * refilled together.
     */
    public final static HashMap<String, RegionProps> regionPropsByCode = new HashMap<String, RegionProps>();
    public final static HashMap<String, RegionProps> regionPropsByRegionName = new HashMap<String, RegionProps>();
    /**
     * Version read from the region data; isCountryListVersionDifferent compares it with the copy
     * saved in preferences.
     */
    public String countryListVersion = null;
    /**
     * Cached region code; while it is null or empty, getRegionCodeFromPreferences reads
     * preferences again.
     */
    public String regionCode = null;
    public static RegionSettings instance;
    /**
     * Creates the instance lazily under the class lock, so concurrent first calls get the same
     * object.
     */
    public static RegionSettings getInstance() {
        synchronized (RegionSettings.class) {
            if (instance == null) {
                instance = new RegionSettings();
            }
        }
        return instance;
    }
    /**
     * Sets the handler used to name the world region; if it is never set, that region's name is
     * the code "--".
     */
    public static void initialize(IRegionSettingsDataHandler dataHandler) {
        synchronized (RegionSettings.class) {
            RegionSettings.dataHandler = dataHandler;
        }
    }
    /**
     * Filled by putAll, so keys from an earlier load stay unless a later load overwrites them.
     */
    public final HashMap<String, String> stringValues = new HashMap<String, String>();

    public static IRegionSettingsDataHandler dataHandler;

    /**
     * Returns the region map when the stored version differs from the data's version, or when
     * forced, to tell the caller a region must be chosen. Otherwise it loads settings for the
     * stored region and returns null. The version check runs first even when forced, so the maps
     * are always loaded before returning.
     */
    public HashMap<String, RegionProps> processMultiRegionAndGetRegionProps(final Context context,
            final boolean forced) {
        if (isCountryListVersionDifferent(context) || forced == true) {
            return regionPropsByCode;
        }
        // The stored code may be null, in which case processMultiregion saves and uses the Japan
        // default.
        processMultiregion(context, getRegionCodeFromPreferences(context));
        return null;
    }

    /**
     * Loads into a local map and then merges it into the field. With a null context nothing is
     * loaded, and the merge adds nothing.
     */
    public void processMultiregion(Context context, final String regionCodeInRequest) {

        final HashMap<String, String> stringValues = new HashMap<String, String>();
        if (context != null) {
            String regionCode = regionCodeInRequest;
            // With no requested code, it first makes sure a code is stored, then reads it back.
            // The read returns the cached field that saveRegionCodeAndAuthUrl has just set.
            if (regionCode == null) {
                processAndSaveRegionCodeInPreferences(context);
                // Read the Region after saving from package
                regionCode = getRegionCodeFromPreferences(context);
            }
            LogAdapter.verbose(LogTag, " processMultiregion with args");

            try {
                MultiRegionProcessor.loadRegionSettings(context, regionCode, stringValues);
                countryListVersion = stringValues
                        .get(RegionSettings.Keys.countryListVersion);
            } catch (IOException ex) {
                LogAdapter.error(LogTag, ex.toString());
            }
        }
        LogAdapter.debug(LogTag, "processMultiregion: AppProcess.isRemoteService: "
                + AppProcess.isRemoteService());
        LogAdapter.verbose(LogTag, "setStringValues");

        this.stringValues.putAll(stringValues);

    }

    public void processAndSaveRegionCodeInPreferences(final Context context) {
        final String regionCodeInPrefs = getRegionCodeFromPreferences(context);
        LogAdapter.verbose(LogTag,
                "enter: processAndSaveRegionCodeInPreferences: regionCodeInPrefs: "
                        + regionCodeInPrefs);
        // Writes Japan only when nothing is stored; an existing code is left as it is.
        if (TextUtils.isEmpty(regionCodeInPrefs)) {
            saveRegionCodeAndAuthUrl(context, COUNTRY_CODE_JAPAN);
            LogAdapter.debug(LogTag,
                    "processAndSaveRegionCodeInPreferences: Package "
                            + PREF_KEY_REGION + ": " + COUNTRY_CODE_JAPAN);
        }
    }

    /**
     * Once the field is set, later changes to the preference by other writers are not seen here;
     * only saveRegionCodeAndAuthUrl updates the cache.
     */
    public String getRegionCodeFromPreferences(Context context) {
        if (TextUtils.isEmpty(regionCode)) {
            LogAdapter.debug(LogTag, "Reading " + "Region Code" + " from preferences...");
            regionCode = getStringValueFromPreferences(context,
                    PREF_FILE_NAME, PREF_KEY_REGION,
                    null);
        }
        LogAdapter.debug(LogTag, "getRegionCodeFromPreferences: " + "return: " + regionCode);
        return regionCode;
    }
    /**
     * Returns defaultValue when the key is absent, or when the stored value is not a String (the
     * ClassCastException is logged).
     */
    private String getStringValueFromPreferences(Context context,
            final String preferencesFileName, final String key,
            final String defaultValue) {
        final SharedPreferences pref = context.getSharedPreferences(preferencesFileName,
                Context.MODE_PRIVATE);
        String value = defaultValue;
        try {
            LogAdapter.debug(LogTag,
                    "Preference Read -- Key: " + key
                            + ", defaultValue: " + defaultValue + ", From file:"
                            + preferencesFileName);
            value = pref.getString(key, defaultValue);
        } catch (ClassCastException e) {
            LogAdapter.error(LogTag, "+ Value for the key (" + key
                    + ") in " + "the default shared preference is not String type.", e);
        }

        LogAdapter.debug(LogTag, "+ Value Read: " + value);

        return value;
    }

    /**
     * Stores the code, then the home auth URL from that region's properties, in two separate
     * commits. A null code writes nothing.
     */
    public void saveRegionCodeAndAuthUrl(Context context, String regionCode) {
        if (regionCode != null) {
            LogAdapter.debug(LogTag,
                    "saveRegionCodeAndAuthUrl() -- regionCode: " + regionCode);
            this.regionCode = regionCode;
            final SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME,
                    Context.MODE_PRIVATE);
            pref.edit().putString(PREF_KEY_REGION, regionCode).commit();
            // For the world code, or when props are not found, the auth URL is not written, so any
            // earlier URL remains stored.
            if (!REGION_CODE_OF_WORLD.equals(regionCode)) {
                // May trigger the lazy map load; an unknown code yields null.
                final RegionProps props = getRegionPropsForCode(context, regionCode);
                if (props != null) {
                    LogAdapter.debug(LogTag,
                            "saveRegionCodeAndAuthUrl() -- Url: " + props.getHomeAuthUrl());
                    pref.edit().putString(PREF_KEY_AUTH_URL, props.getHomeAuthUrl())
                    .commit();
                } else {
                    LogAdapter.warn(LogTag,
                            "saveRegionCodeAndAuthUrl() -- " + "No home Auth URL found for region code: "
                                    + regionCode);
                }
            }
        } else {
            LogAdapter.warn(LogTag,
                    "saveRegionCodeAndAuthUrl() -- Caller trying to save null region code");
        }
    }
    // Returns true as always if Country List Version has not been read from
    // preferences.
    public boolean isCountryListVersionDifferent(Context context) {
        // Ensures countryListVersion has been taken from the data before the comparison, though
        // only if the maps were empty.
        loadRegionPropsAndCountryListVersionIfEmpty(context);
        final String versionInPreferences = getStringValueFromPreferences(
                context, PREF_FILE_NAME, PREF_KEY_VERSION, null);
        // True when nothing is stored, or when the values differ. For example, stored "3" against
        // data "4" gives true, and a stored value against a null data version also gives true.
        final boolean isVersionDifferent = (versionInPreferences == null || !versionInPreferences
                .equals(countryListVersion));
        LogAdapter
        .debug(LogTag, "isCountryListVersionDifferent: " + isVersionDifferent);
        return isVersionDifferent;
    }
    private void loadRegionPropsAndCountryListVersionIfEmpty(final Context context) {
        // An empty code map is the only "not loaded" marker, so data that yields no regions causes
        // a reload on every call.
        if (regionPropsByCode.size() == 0) {
            resetAndLoadRegionPropsAndCountryListVersion(context);
        }
    }

    private void resetAndLoadRegionPropsAndCountryListVersion(final Context context) {
        final HashMap<String, String> stringValues = new HashMap<String, String>();
        resetAndLoadRegionPropsAndCountryListVersion(context, stringValues);
        countryListVersion = stringValues.get(RegionSettings.Keys.countryListVersion);
        // In the remote service process the version is set on the field but not copied into
        // stringValues.
        if (!AppProcess.isRemoteService()) {
            this.stringValues.put(RegionSettings.Keys.countryListVersion, countryListVersion);
        }
    }

    private void resetAndLoadRegionPropsAndCountryListVersion(final Context context,
            final HashMap<String, String> stringValues) {
        // Clearing first keeps entries from a previous load from surviving the reload.
        regionPropsByCode.clear();
        regionPropsByRegionName.clear();
        MultiRegionProcessor.loadRegionPropsAndCountryListVersion(context,
                regionPropsByCode, regionPropsByRegionName, stringValues);
    }
    public void saveCurrentCountryListVersionInPreferences(Context context) {
        final SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME,
                Context.MODE_PRIVATE);
        // The lazy load runs only if the map is empty, so with regions loaded and a null version
        // nothing is written.
        if (countryListVersion == null) {
            loadRegionPropsAndCountryListVersionIfEmpty(context);
        }
        if (countryListVersion != null) {
            pref
            .edit()
            .putString(PREF_KEY_VERSION,
                    countryListVersion)
                    .commit();
            LogAdapter.debug(LogTag, "Saved country list version " + countryListVersion
                    + " to preferences.");
        } else {
            LogAdapter
            .debug(LogTag, "Country list version not found in multi_region xml file.");
        }
    }

    @Override
    public String getParentRegion() {

        // Returns an empty string when the key is absent.
        String value = getStringValue("parentRegion");
        if (value == null) {
            return "";
        } else {
            return value;
        }
    }
    @Override
    public String getStringValue(String key) {
        // Returns "" for an absent key, a null value or a failed lookup, so callers never receive
        // null.
        String value = "";
        LogAdapter.verbose(LogTag, "getStringValue key: " + key);
        try {
            value = stringValues.get(key);
        } catch (Exception e) {
            LogAdapter.error(LogTag, "getStringValue key:" + key
                    + " RegionSettingsData: " + stringValues, e);
            value = "";
        }
        LogAdapter.verbose(LogTag, "getStringValue key: " + key + ", value: " + value);
        if (value != null) {
            return value;
        }
        return "";
    }

    /**
     * Returns null if no auth URL has ever been saved.
     */
    public String getHomeAuthUrlFromPreferences(Context context) {
        LogAdapter.debug(LogTag, "Reading country list version from preferences...");
        return getStringValueFromPreferences(context, PREF_FILE_NAME, PREF_KEY_AUTH_URL,
                null);
    }

    @Override
    public boolean isStoreAvailable() {
        // Only the exact value "yes" counts as available; an absent key reads as "" and gives
        // false.
        String value = getStringValue("isStoreAvailable");
        boolean available = false;
        if (value != null) {
            available = value.equals(TRUE);
        }
        return available;
    }

    public boolean isQaPushEnvID() {
        // True only for the exact value "qa".
        String value = getStringValue("pushEnvID");
        boolean isQa = false;
        if (value != null) {
            isQa = value.equals(QA);
        }
        return isQa;
    }

    public boolean isDevPushProductionID() {
        // True only for the exact value "dev".
        String value = getStringValue("pushProductID");
        boolean isDev = false;
        if (value != null) {
            isDev = value.equals(DEV);
        }
        return isDev;
    }
    public String getDefaultRegionCode(Context context) {
        LogAdapter.verbose(LogTag, "getDefaultRegionCode called");
        // Both conditions together mean exactly one loaded region; with zero or two or more
        // regions the method returns null. The loop returns that single entry.
        if (isRegionDefault(context) && (regionPropsByCode.size() == 1)) {
            for (final RegionProps rp : regionPropsByCode.values()) {
                LogAdapter.verbose(LogTag, "getDefaultRegionCode returning " + "regionCode="
                        + rp.code);
                return rp.code;
            }
        }
        LogAdapter.error(LogTag, "getDefaultRegionCode returning regionCode=<null>");
        return null;
    }

    /**
     * Tries the device locale property first, then the network country ISO from TelephonyManager,
     * and finally falls back to "JP". An exception at either step is logged and falls through to
     * the next.
     */
    public static String getCurrentregionCode(Context context) {

        String regionCode = null;
        try {
            regionCode = getRegionCodeFromDeviceProps();
        } catch (Exception e) {
            LogAdapter.error(LogTag, "getCurrentregionCode " + "Properties", e);
        }
        if (TextUtils.isEmpty(regionCode)) {
            try {
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    regionCode = tm.getNetworkCountryIso();
                }
            } catch (Exception e) {
                LogAdapter.error(LogTag, "getCurrentregionCode " + "TelephonyManager", e);
            }
        }
        // If regionCode is null, set to default i.e. JP
        if (TextUtils.isEmpty(regionCode)) {
            regionCode = COUNTRY_CODE_JAPAN;
        }
        LogAdapter.verbose("RegionSettings", "getCurrentregionCode : " + regionCode);
        return regionCode;
    }

    /**
     * Runs getprop and scans its output for the first line containing the property name. It takes
     * the two characters after the last '[' on that line. For example,
     * "[ro.product.locale.region]: [US]" yields "US". If no line matches, it returns "".
     */
    private static String getRegionCodeFromDeviceProps() {
        final String prop = "ro.product.locale.region";
        final String getprop_command = "getprop";
        String regionCode = "";
        BufferedReader propBufferedReader = null;
        try {
            java.lang.Process process = Runtime.getRuntime().exec(getprop_command);
            propBufferedReader = new BufferedReader(new InputStreamReader(process
                    .getInputStream()));

            String line = "";
            while ((line = propBufferedReader.readLine()) != null) {
                if (line.contains(prop)) {
                    int startPosition = line.lastIndexOf('[');
                    int endPosition = line.lastIndexOf('[') + 3;

                    // The first check catches a line with no '[' (index -1); the second catches a
                    // line with fewer than two characters after the bracket. Either case leaves
                    // the result "".
                    if (startPosition + 1 < 1 || line.length() < endPosition) {
                        break;
                    }
                    regionCode = new String(line.substring(startPosition + 1, endPosition));
                    break;
                }
            }
        } catch (Exception e) {
            LogAdapter.error(LogTag, "Error reading device properties while using native program 'getprop'", e);
        } finally {
            // Closing in finally releases the reader on both the normal and the exception path.
            closeCloseable(propBufferedReader);
        }

        LogAdapter
        .verbose(LogTag, "Region code scanned from 'getprop'. Prop starting with (" + prop + ") : " + regionCode);
        return regionCode;
    }
    /**
     * A close failure is logged and not rethrown, so it does not hide the caller's result.
     */
    private static void closeCloseable(Closeable closeableInstance) {
        try {
            if (closeableInstance != null) {
                closeableInstance.close();
            }
        } catch (IOException e) {
            LogAdapter.error(LogTag, "Error closing closeable.");
        }
    }
    /**
     * The world code gets a new object on each call, named through dataHandler's resource id.
     * Other codes come from the lazily loaded map, and an unknown code gives null.
     */
    public RegionProps getRegionPropsForCode(final Context context, final String code) {
        if (REGION_CODE_OF_WORLD.equals(code)) {
            RegionProps props = new RegionProps();
            props.code = REGION_CODE_OF_WORLD;
            if (RegionSettings.dataHandler != null) {
                int resId = RegionSettings.dataHandler
                        .getResourceStringID(STRING_CODE_REGION_WORLD);
                props.name = context.getResources().getString(resId);
            } else {
                props.name = REGION_CODE_OF_WORLD;
            }
            return props;
        } else {
            loadRegionPropsAndCountryListVersionIfEmpty(context);
            return regionPropsByCode.get(code);
        }
    }
    /**
     * Returns the shared static map itself, so changes made by a caller affect every user.
     */
    public HashMap<String, RegionProps> getRegionPropsByRegionName() {
        return regionPropsByRegionName;
    }

    public int getRegionCount(Context context) {
        loadRegionPropsAndCountryListVersionIfEmpty(context);
        return regionPropsByCode.size();
    }
    public boolean isRegionDefault(Context context) {
        loadRegionPropsAndCountryListVersionIfEmpty(context);
        // Zero or one region counts as default, meaning no region choice is needed.
        return regionPropsByCode.size() < 2;
    }

    /**
     * The next call that needs the maps reloads them; countryListVersion is not reset here.
     */
    public void clearRegionPropsCache() {
        regionPropsByCode.clear();
        regionPropsByRegionName.clear();
    }
    private final static String LogTag = "RegionSettings";

    /**
     * Exact setting values that the boolean getters compare against.
     */
    private static final String DEV = "dev";
    private static final String QA = "qa";
    private static final String TRUE = "yes";
    /**
     * Private, so instances are created only through getInstance.
     */
    private RegionSettings() {
        // do nothing

    }
}
