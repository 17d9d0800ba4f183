/*
 * Reads the multi_region.xml asset (or, in dev mode, an override copy on external storage when one
 * exists), parses it with Ssx and walks its sibling region elements.
 * loadRegionPropsAndCountryListVersion builds a RegionProps for each region and indexes it by code
 * and by name. loadRegionSettings finds one region by code and copies its URLs and IDs, plus the
 * root-level limitSize and mediaTypes, into a string map. Both methods record the country list
 * version from the version element. The two public methods share no state: each rereads and
 * reparses the file, and the caller owns the maps they fill.
 */
package com.draratro.drbd.reader.android.region;

import android.content.Context;
import android.text.TextUtils;

import com.draratro.drbd.android.xml.parsers.Ssx;
import com.draratro.drbd.android.xml.parsers.SsxFactory;
import com.draratro.drbd.java.util.StreamUtil;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.android.util.ReaderFileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

// processes the multi_region.xml reader info file
public class MultiRegionProcessor {

    /**
     * Wraps Ssx get so that any exception becomes the default value plus an error log, letting
     * callers read optional elements without their own try blocks.
     */
    private static String getValueFromXmlNode(Ssx.Xml xml, String key, String defaultValue) {
        String str;
        try {
            str = xml.get(key, defaultValue);
        } catch (Exception localException) {
            LogAdapter.error("MultiRegionProcessor", "Couldn't find element <" + key + "> in multi_region.xml. Using default value: " + defaultValue);
            return defaultValue;
        }
        return str;
    }

    /**
     * Adds a verbose log of each key and its result; every element and attribute read in the two
     * loaders goes through here.
     */
    private static String getValueFromNode(Ssx.Xml node, String key, String defaultValue) {
        String str = getValueFromXmlNode(node, key, defaultValue);
        LogAdapter.verbose("MultiRegionProcessor - Controller processMultiRegion " + key + " : ", str);
        return str;
    }

    /**
     * Fills the caller-supplied maps in place and clears nothing first, so entries from earlier
     * calls stay unless a region with the same code or name replaces them. Any exception is
     * logged, not thrown, and whatever was added before the failure remains.
     */
    public static void loadRegionPropsAndCountryListVersion(Context context, HashMap<String, RegionProps> regionsByCode, HashMap<String, RegionProps> regionsByName,
                                                            HashMap<String, String> regionSettings) {
        InputStream inputStream = null;
        try {
            LogAdapter.debug("MultiRegionProcessor - Controller processMultiRegion", "Reading file multi_region.xml");
            // The bundled asset is read first, so parsing can proceed even when the dev override
            // is absent or unreadable.
            inputStream = context.getAssets().open("multi_region.xml");
            String xmlText = StreamUtil.streamToString(inputStream);

            // In dev mode a copy in the app's external files directory replaces the asset text; a
            // failure reading it is logged and the asset text is kept.
            if (LogAdapter.devMode) {
                try {
                    File localFile = new File(context.getExternalFilesDir(null) + "/multi_region.xml");
                    if (localFile.exists()) {
                        LogAdapter.verbose("MultiRegionProcessor", "multi_region.xml exists in /$sdcard/multi_region.xml");
                        inputStream = new FileInputStream(localFile);
                        xmlText = StreamUtil.streamToString(inputStream);
                    }
                } catch (Exception localException2) {
                    LogAdapter.verbose("MultiRegionProcessor", "multi_region.xml read exception: " + localException2.toString());
                }
            }

            Ssx.Xml rootNode = SsxFactory.createSsx().parse(xmlText);
            // Only the first region element is fetched here; later ones are reached through
            // nextSameName in the loop below.
            Ssx.Xml regionNode = rootNode.getNode("region");
            // country list version info
            try {
                // Read in its own try block so that a missing version element does not stop region
                // processing.
                Ssx.Xml versionNode = rootNode.getNode("version");
                String countryListVer = getValueFromNode(versionNode, "countryList", null);
                LogAdapter.debug("MultiRegionProcessor - Controller processMultiRegion", "+ Country List Version: " + countryListVer);
                // Stored with a direct put, so a null result is kept as a null value under this
                // key, unlike loadRegionSettings, which skips null values.
                regionSettings.put("multiRegionCountryListVersion", countryListVer);
            } catch (Exception e) {
                LogAdapter.error("MultiRegionProcessor", "+ Country List Version not present in multi_region.xml", e);
            }

            // process each region
            Ssx.Xml lastNode = null;
            // The walk ends when nextSameName gives null or hands back the node just processed, so
            // either way of signalling the last sibling stops the loop.
            while ((regionNode != null) && (lastNode != regionNode)) {
                RegionProps rp = new RegionProps();
                rp.code = getValueFromNode(regionNode, "@code", null);
                rp.name = getValueFromNode(regionNode, "@name", null);
                rp.homeAuthUrl = getValueFromNode(regionNode, "homeAuth", null);

                // A region lacking a code is left out of regionsByCode but may still be indexed by
                // name; the same RegionProps object is shared by both maps.
                if (rp.code != null) {
                    LogAdapter.debug("MultiRegionProcessor - Controller processMultiRegion", "+ Loaded region code: " + rp.code);
                    // With duplicate codes the later region overwrites the earlier one; names
                    // behave the same way below.
                    regionsByCode.put(rp.code, rp);
                }
                if (rp.name != null) {
                    LogAdapter.debug("MultiRegionProcessor - Controller processMultiRegion", "+ Loaded region name: " + rp.name);
                    regionsByName.put(rp.name, rp);
                }
                lastNode = regionNode;
                regionNode = regionNode.nextSameName();
            } // end region processing
        } catch (Exception e) {
            LogAdapter.error("MultiRegionProcessor - Controller processMultiRegion", "Exception occured", e);
        } finally {
            LogAdapter.debug("MultiRegionProcessor - Controller processMultiRegion", "Closing file asset multi_region.xml");
            // Closes the stream assigned last; inputStream is still null only if opening the asset
            // failed, hence the check.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogAdapter.debug("MultiRegionProcessor - Controller processMultiRegion", e.toString());
                }
            }
        }
    }

    /**
     * Returns the literal "true" only when the value is exactly that string. "True", "yes", an
     * empty value or a read error all yield defaultValue.
     */
    private static String getBooleanValueFromXmlAsString(Ssx.Xml node, String key, String defaultValue)
    {
        String val;
        try {
            val = node.get(key);
            if (val == null || val.length() <= 0 || !"true".equals(val)) {
                val = defaultValue;
            }
        } catch (Exception e) {
            val = defaultValue;
        }
        return val;
    }

    /**
     * Unlike getValueFromXmlNode, this also maps an empty string to defaultValue, so "" and an
     * absent value are treated alike.
     */
    private static String getStringValueFromXml(Ssx.Xml node, String key, String defaultValue)
    {
        String val;
        try {
            val = node.get(key);
            if (val == null || val.length() <= 0) {
                val = defaultValue;
            }
        } catch (Exception e) {
            val = defaultValue;
        }
        return val;
    }

    /**
     * Writes the settings of the region whose code matches code into regionSettings. Opening the
     * asset or closing the stream can throw IOException to the caller; other failures are only
     * logged.
     */
    public static void loadRegionSettings(Context context, String code, HashMap<String, String> regionSettings)
            throws IOException {
        InputStream inputStream = null;
        LogAdapter.debug("MultiRegionProcessor - Controller processMultiRegion", "loadRegionSettings called");
        // Checked before any file is opened, so a null map fails fast with no stream to close.
        if (regionSettings == null) {
            throw new IllegalArgumentException("The map parameter is a required argument.");
        }
        inputStream = context.getAssets().open("multi_region.xml");
        String inStr = StreamUtil.streamToString(inputStream);
        if (LogAdapter.devMode) {
            try {
                // This override path comes from ReaderFileSystem.getSdCardPath, not
                // getExternalFilesDir as in loadRegionPropsAndCountryListVersion, so the two
                // loaders may look in different places.
                File localFile = new File(ReaderFileSystem.getSdCardPath(context) + "/multi_region.xml");
                if (localFile.exists()) {
                    LogAdapter.verbose("MultiRegionProcessor", "multi_region.xml exists in /$sdcard/multi_region.xml");
                    inputStream = new FileInputStream(localFile);
                    inStr = StreamUtil.streamToString(inputStream);
                }
            } catch (Exception localException2) {
                LogAdapter.verbose("MultiRegionProcessor", "multi_region.xml read exception: " + localException2.toString());
            }
        }
        LogAdapter.verbose("MultiRegionProcessor", "loadRegionSettings multi_region.xml : " + inStr);
        Ssx ssx = SsxFactory.createSsx();

        String limitSize = null;
        String mediaTypes = null;
        String serviceID = null;
        String pushProductID = null;
        String pushEnvID = null;
        try {
            Ssx.Xml xmlNode = ssx.parse(inStr);

            String countryListVer;
            try {
                countryListVer = getValueFromNode(xmlNode.getNode("version"), "countryList", null);
            } catch (Exception e) {
                LogAdapter.error("MultiRegionProcessor", "countryList version value not present in multi_region.xml", e);
                countryListVer = null;
            }

            // Read from the root node, not from a region, so these two values are kept whichever
            // region matches, or when none does.
            limitSize = getStringValueFromXml(xmlNode, "limitSize", null);
            mediaTypes = getStringValueFromXml(xmlNode, "mediaTypes", null);

            Ssx.Xml regionNode = xmlNode.getNode("region"); // reads first region node
            Ssx.Xml lastNode = null;
            String regionCode = null;
            String parentRegion = null;
            String isStoreAvailable = null;
            String home = null;
            String homeAuth = null;
            String create = null;
            String help = null;
            String moreRecommendation = null;
            String webAPI = null;
            String banner = null;
            String login = null;
            String signup = null;
            String formatChangeFAQ = null;
            String storeConfig = null;
            String password = null;
            String tooManyActivations = null;
            String promotion = null;

            // Matching is case-insensitive, so a device code of "us" selects a region coded "US".
            // A null code matches nothing, and every region field stays null.
            while (regionNode != null && lastNode != regionNode) {
                regionCode = getValueFromNode(regionNode, "@code", regionCode); // set to previous if not found
                // nodes without a region code are skipped
                if (!TextUtils.isEmpty(regionCode)) {
                    // compare the device code with the regions listed in the multi_region.xml
                    LogAdapter.verbose("MultiRegionProcessor - Controller processMultiRegion", "Comparing xml region:" + regionCode + " to device:" + code);

                    // keep the first match and stop searching regions
                    if (regionCode.equalsIgnoreCase(code)) {
                        /* returns null if not found in each field below */
                        parentRegion = getValueFromNode(regionNode, "@parentRegion", null);
                        isStoreAvailable = getValueFromNode(regionNode, "@store", null);
                        home = getValueFromNode(regionNode, "home", null);
                        homeAuth = getValueFromNode(regionNode, "homeAuth", null);
                        create = getValueFromNode(regionNode, "create", null);
                        help = getValueFromNode(regionNode, "help", null);
                        tooManyActivations = getValueFromNode(regionNode, "tooManyActivations", null);
                        promotion = getValueFromNode(regionNode, "promotion", null);
                        moreRecommendation = getValueFromNode(regionNode, "moreRecommendation", null);
                        webAPI = getValueFromNode(regionNode, "webAPI", null);
                        banner = getValueFromNode(regionNode, "banner", null);
                        login = getValueFromNode(regionNode, "login", null);
                        signup = getValueFromNode(regionNode, "signup", null);
                        formatChangeFAQ = getValueFromNode(regionNode, "formatChangeFAQ", null);
                        storeConfig = getValueFromNode(regionNode, "storeConfig", null);
                        password = getValueFromNode(regionNode, "password", null);
                        // The region's storeID element is stored below under the serviceID key.
                        serviceID = getValueFromNode(regionNode, "storeID", null);
                        pushProductID = getValueFromNode(regionNode, "pushProductID", null);
                        pushEnvID = getValueFromNode(regionNode, "pushEnvID", null);

                        break;
                    }
                }

                lastNode = regionNode;
                regionNode = regionNode.nextSameName();
            } // endwhile

            // Values are written only after the loop, so an exception during parsing or the search
            // skips every put and leaves the map as it was.
            putRegionValue(regionSettings, "parentRegion", parentRegion);
            putRegionValue(regionSettings, "isStoreAvailable", isStoreAvailable);
            putRegionValue(regionSettings, "home", home);
            putRegionValue(regionSettings, "homeAuth", homeAuth);
            putRegionValue(regionSettings, "create", create);
            putRegionValue(regionSettings, "help", help);
            putRegionValue(regionSettings, "tooManyActivations", tooManyActivations);
            putRegionValue(regionSettings, "promotion", promotion);
            putRegionValue(regionSettings, "moreRecommendation", moreRecommendation);
            putRegionValue(regionSettings, "webAPI", webAPI);
            putRegionValue(regionSettings, "banner", banner);
            putRegionValue(regionSettings, "login", login);
            putRegionValue(regionSettings, "signup", signup);
            putRegionValue(regionSettings, "formatChangeFAQ", formatChangeFAQ);
            putRegionValue(regionSettings, "storeConfig", storeConfig);
            putRegionValue(regionSettings, "password", password);
            // Passing null means putRegionValue never writes initialTicket here, and an entry
            // already in the map keeps its value; isComingSoonButtonVisible below behaves the
            // same.
            putRegionValue(regionSettings, "initialTicket", null);

            putRegionValue(regionSettings, "limitSize", limitSize);
            putRegionValue(regionSettings, "mediaTypes", mediaTypes);

            // serviceID, pushProductID and pushEnvID come from the matched region, while limitSize
            // and mediaTypes above do not depend on the region.
            putRegionValue(regionSettings, "serviceID", serviceID);
            putRegionValue(regionSettings, "pushProductID", pushProductID);
            putRegionValue(regionSettings, "pushEnvID", pushEnvID);

            putRegionValue(regionSettings, "isComingSoonButtonVisible", null);

            putRegionValue(regionSettings, "multiRegionCountryListVersion", countryListVer);
        } catch (Exception e) {
            LogAdapter.error("MultiRegionProcessor - Controller processMultiRegion", "Caught Exception: " + e.toString(), e);
        } finally {
            // An IOException from close propagates through the declared throws clause, even after
            // a parse failure was only logged.
            inputStream.close();
            System.gc();
        }
    }

    /**
     * Skips null or empty keys and values, so missing elements never overwrite existing entries.
     * For example, a help value resolved to null leaves an earlier help entry in place.
     */
    private static void putRegionValue(HashMap<String, String> regionSettings, String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        regionSettings.put(key, value);
    }
}
