package com.draratro.drbd.android.xml.serialize;

import java.util.Map;

/**
 * Makes the SAX parsers that SerializeFactory hands out.
 */
public class SAXParserStackCreator {

    public SAXParserStack createParser(Map<String, String> namespaces) {
        // Each call returns a new parser holding the given namespace map.
        return new SAXParserStack(namespaces);
    }
}
