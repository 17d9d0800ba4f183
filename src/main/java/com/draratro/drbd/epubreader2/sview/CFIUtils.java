package com.draratro.drbd.epubreader2.sview;

import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CFIUtils {
    private static final Pattern cfiPattern = Pattern.compile("epubcfi\\((.*)\\)");

    public static String buildCfi(String stepForSpine, String id) {
        // Locale.US keeps the format independent of the device locale.
        return String.format(Locale.US, "epubcfi(%s!%s)", stepForSpine, id);
    }

    /**
     * Returns only the spine step of a CFI, e.g. "epubcfi(/6/4[ch1]!/4/2)" gives "/6/4"; null or
     * empty input comes back unchanged.
     */
    public static String getStepForSpine(String cfi) {
        String result = cfi;
        if (!TextUtils.isEmpty(result)) {
            Matcher m = cfiPattern.matcher(result);
            // Input without the epubcfi( ) wrapper is still accepted and treated as the bare path.
            if (m.find()) {
                result = m.group(1);
            }

            int exclamationAt = result.indexOf("!");
            if (exclamationAt != -1) {
                result = result.substring(0, exclamationAt);
            }
            // The pattern is greedy, so everything from the first '[' to the last ']' is dropped,
            // not each bracket pair alone.
            result = result.replaceAll("\\[.*]", "");
        }
        return result;
    }

}
