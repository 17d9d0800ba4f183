/*
 * Produces a per-install device identifier held in static state. initialize records the app data
 * directory and the ANDROID_ID setting. setupUniqueId then reads an id saved in an XML file in
 * that directory, and if none is usable it falls back to ANDROID_ID and writes that value back to
 * the file. getSerial returns null until initialize has succeeded.
 */
package com.draratro.jp.DrmManager;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
* <p>
* An utility class to get some device information like HW architecture.
* </p>
*/
public class DeviceInfo {
    /**
     * Set by initialize. getUniqueIdPath builds the file location from it, so it must be assigned
     * before the id is read or saved.
     */
    private static String mDataDir = null;
    private static String mSavedUniqueId = null;
    private static String mAndroidId = null;
    private static String UNIQUE_ID_TAG = "unique_id";
    static final String ARM32 = "armeabi-v7a";
    static final String ARM64 = "arm64-v8a";
    static final String x86 = "x86";
    static final String x86_64 = "x86_64";

    public static String getAbi() {
        return Build.CPU_ABI;
    }

    public static String getSerial() {
        return mSavedUniqueId;
    }

    private static String getUniqueIdPath() {
        return mDataDir + "/unique_id.xml";
    }

    /**
     * Returns false for a null context, or when neither the saved file nor ANDROID_ID yields a
     * non-empty, non-UNKNOWN id.
     */
    public static boolean initialize(Context context) {
        boolean ret = false;
        if (context != null) {
            mDataDir = context.getApplicationInfo().dataDir;
            mAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            ret = setupUniqueId();
        }
        return ret;
    }

    private static boolean isValid(String src) {
        return (src != null && src.length() != 0 && !src.equals(android.os.Build.UNKNOWN));
    }

    /**
     * I/O errors are swallowed, so a failed write leaves the id only in memory while setupUniqueId
     * still reports success.
     */
    private static void saveUniqueId() {
        String path = getUniqueIdPath();
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(new File(path)));

            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out);
            serializer.startDocument(null, Boolean.valueOf(true));
            serializer.startTag(null, UNIQUE_ID_TAG);
            serializer.text(mSavedUniqueId);
            serializer.endTag(null, UNIQUE_ID_TAG);
            serializer.endDocument();
            serializer.flush();

            out.flush();
            out.close();
        } catch (IOException e) {
            //nop
        }
    }

    private static boolean setupUniqueId() {
        boolean ret = false;
        String path = getUniqueIdPath();
        File file = new File(path);
        // A saved file takes precedence over the current ANDROID_ID, so once written the same id
        // is reused on later runs.
        if (file.exists() && file.isFile()) {
            try {
                FileInputStream in = new FileInputStream(path);

                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new InputStreamReader(in));

                int type;

                // Only the first unique_id start tag is used. nextText takes its text, and the
                // labeled break ends the scan.
                READ_LOOP:
                while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {

                    switch (type) {

                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals(UNIQUE_ID_TAG)) {
                            mSavedUniqueId = parser.nextText();
                            break READ_LOOP;
                        }
                        break;

                    default:
                        break;
                    }
                }
                in.close();
            } catch (Exception e) {
                //nop
            }
        }
        if (isValid(mSavedUniqueId)) {
            ret = true;
        } else {
            //Failed to get valid unique id. Use Android Id instead.
            mSavedUniqueId = mAndroidId;
            if (isValid(mSavedUniqueId)) {
                saveUniqueId();
                ret = true;
            }
        }
        return ret;
    }
}
