package com.draratro.drbd.reader.util;

/**
 * Common Util methods for Web API.
 */
public class ReaderWebApiUtil {
    static public String escapeXmlDataAsCDATA(String data)
    {
        // Splits any "]]>" inside the data across two CDATA sections so the text cannot close the
        // section early; a null data throws.
        return "<![CDATA[" + data.replaceAll("\\]\\]>", "]]]]><![CDATA[>") + "]]>";
    }
}
