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

    /**
     * The part inside the epubcfi( ) wrapper, e.g. "epubcfi(/6/4!/4/2@0.00:25.00)" gives
     * "/6/4!/4/2@0.00:25.00"; a string without the wrapper comes back trimmed.
     */
    public static String normalize(String cfi) {
        if (TextUtils.isEmpty(cfi)) {
            return cfi;
        }
        String result = cfi.trim();
        Matcher m = cfiPattern.matcher(result);
        if (m.matches()) {
            result = m.group(1);
        }
        return result;
    }

    /**
     * The spine step alone, without assertions, content path or offset: "epubcfi(/6/4[ch1]!/4/2)"
     * and "/6/4@0.00:25.00" both give "/6/4".
     */
    public static String normalizeStep(String cfi) {
        String result = normalize(cfi);
        if (TextUtils.isEmpty(result)) {
            return result;
        }
        result = result.replaceAll("\\[[^\\]]*]", "");
        for (char stop : new char[] {'!', '@', ':', '~'}) {
            int at = result.indexOf(stop);
            if (at != -1) {
                result = result.substring(0, at);
            }
        }
        return result;
    }

    /**
     * A CFI in its wrapped form, whether it came wrapped or as a bare path.
     */
    public static String normalizeCfi(String cfi) {
        String inner = normalize(cfi);
        if (inner == null) {
            return null;
        }
        return "epubcfi(" + inner + ")";
    }

    /**
     * The CFI of a page from its step, e.g. "/6/4" gives "epubcfi(/6/4)".
     */
    public static String toCfiString(String step) {
        if (TextUtils.isEmpty(step)) {
            return step;
        }
        return normalizeCfi(step);
    }

    public static String fromCfiStep(String step) {
        return toCfiString(step);
    }

    /**
     * The CFI of a place in a spine item: the spine step, then the path inside the item.
     */
    public static String combine(String stepForSpine, String stepInContent) {
        return buildCfi(stepForSpine, stepInContent);
    }
}
