/*
 * Reads a test widget configuration XML stream into a TestWidgetConfiguration.ConfigXmlValues
 * using a pull parser. parseConfig sets up the parser and calls parse, which creates the values
 * object at the testconfig start tag. Child elements after it set the update timing, the retry
 * limits, the preferred update slot and the device wakeup fields. Unlike BannerParser, parseConfig
 * logs and absorbs every exception, so callers get null when the document lacks testconfig or when
 * an exception escapes parse. Fields whose elements are absent keep whatever defaults
 * ConfigXmlValues sets.
 */
package com.draratro.drbd.reader.widget.readerstore.parsers;

import com.draratro.drbd.java.util.logging.Log;
import com.draratro.drbd.reader.widget.readerstore.configuration.TestWidgetConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TestConfigurationParser {

    private static final String LOG_TAG = "TestConfigurationParser";

    private static Map<String, String> getAttributes(XmlPullParser parser) throws Exception {

        int attributesCount = parser.getAttributeCount();
        // Covers the case of not being on a start tag, where XmlPullParser reports -1.
        if (attributesCount == -1) {
            throw new Exception("Required entity attributes missing");
        }

        Map<String, String> attributes = new HashMap<String, String>(attributesCount);

        for (int i = 0; i < attributesCount; ++i) {
            attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }

        return attributes;
    }

    private static TestWidgetConfiguration.ConfigXmlValues parse(XmlPullParser parser) throws Exception {

        TestWidgetConfiguration.ConfigXmlValues testConfig = null;

        String tag;

        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tag = parser.getName();

                        // Tags that come before testconfig are ignored; a second testconfig
                        // replaces the object and drops the values read so far.
                        if (tag.equals("testconfig")) {
                            testConfig = new TestWidgetConfiguration.ConfigXmlValues();
                            break;
                        }

                        if (testConfig != null) {
                            if (tag.equals("first_update_interval_secs")) {
                                // Integer.parseInt accepts only plain digits with an optional
                                // sign, so text such as 30 gives 30. Text that is blank, padded
                                // with spaces or non-numeric throws NumberFormatException, which
                                // escapes parse and makes parseConfig return null.
                                testConfig.firstUpdateIntervalSecs = Integer.parseInt(parser.nextText());

                            } else if (tag.equals("update_cycle_interval")) {
                                // The attributes must be read before nextText, which moves the
                                // parser to the end tag; at that point getAttributeCount is -1 and
                                // getAttributes would throw.
                                Map<String, String> attr = getAttributes(parser);
                                // Null when the unit attribute is absent.
                                testConfig.updateCycleUnit = attr.get("unit");
                                testConfig.updateCycleValue = Integer.parseInt(parser.nextText());

                            } else if (tag.equals("min_retry_interval")) {
                                testConfig.updateRetryInterval = Integer.parseInt(parser.nextText());

                            } else if (tag.equals("max_retry_count")) {
                                testConfig.maxUpdateRetryCount = Integer.parseInt(parser.nextText());

                            } else if (tag.equals("preferred_update_start_value")) {
                                testConfig.preferredUpdateStartValue = Integer.parseInt(parser.nextText());

                            } else if (tag.equals("preferred_update_slot_interval")) {
                                testConfig.preferredUpdateRandomSlotInterval = Integer.parseInt(parser.nextText());

                            } else if (tag.equals("wakeup_device")) {
                                String text = parser.nextText();
                                // The comparison ignores case, so YES and no both match; any other
                                // text, including an empty one, turns wakeup on.
                                if ("Yes".equalsIgnoreCase(text)) {
                                    testConfig.wakeupDevice = true;

                                } else if ("No".equalsIgnoreCase(text)) {
                                    testConfig.wakeupDevice = false;

                                } else {
                                    testConfig.wakeupDevice = true;
                                }

                            }

                        }

                        break;

                    case XmlPullParser.END_TAG:
                        // The name is read but not used; end tags change no state.
                        parser.getName();
                        break;

                    default:
                        break;
                }

                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            Log.e(LOG_TAG, "Caught Exception", e);
        }
        return testConfig;
    }

    public static TestWidgetConfiguration.ConfigXmlValues parseConfig(InputStream in) {
        TestWidgetConfiguration.ConfigXmlValues widgetConfig = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            widgetConfig = parse(parser);
            // The stream is closed only on success; after an exception it is left open.
            if (in != null) {
                in.close();
            }

        } catch (XmlPullParserException e) {
            Log.e(LOG_TAG, "Caught Exception", e);

        } catch (IOException e) {
            Log.e(LOG_TAG, "Caught Exception", e);

        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, "Caught Exception", e);

        } catch (Exception e) {
            Log.e(LOG_TAG, "Caught Exception", e);

        }

        // Null after any exception caught above or when there was no testconfig element; a partly
        // filled object when parse stopped on malformed XML.
        return widgetConfig;

    }

    /**
     * testConfig must be non-null, since every line dereferences it.
     */
    private static void printTestConfig(TestWidgetConfiguration.ConfigXmlValues testConfig) {
        Log.d(LOG_TAG, "printTestConfig():");
        Log.d(LOG_TAG, "testConfig.updateCycleInterval: " + testConfig.updateCycleValue);
        Log.d(LOG_TAG, "testConfig.updateCycleUnit: " + testConfig.updateCycleUnit);
        Log.d(LOG_TAG, "testConfig.firstUpdateInterval: " + testConfig.firstUpdateIntervalSecs);
        Log.d(LOG_TAG, "testConfig.retryInterval: " + testConfig.updateRetryInterval);
        Log.d(LOG_TAG, "testConfig.maxRetryCount: " + testConfig.maxUpdateRetryCount);
        Log.d(LOG_TAG, "testConfig.preferredUpdateTimeStartValue: " + testConfig.preferredUpdateStartValue);
        Log.d(LOG_TAG, "testConfig.preferredUpdateTimeSlotInterval: " + testConfig.preferredUpdateRandomSlotInterval);
        Log.d(LOG_TAG, "testConfig.wakeupDevice: " + testConfig.wakeupDevice);
    }
}
