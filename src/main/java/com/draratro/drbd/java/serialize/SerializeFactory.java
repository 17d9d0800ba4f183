package com.draratro.drbd.java.serialize;

import com.draratro.drbd.android.xml.serialize.SAXParserStack;
import com.draratro.drbd.android.xml.serialize.SAXParserStackCreator;
import com.draratro.drbd.java.util.logging.ILogger;

import java.util.Map;

/**
 * Hands out the parsers that read XML into serializers. The application installs the platform's
 * parser creator at start.
 */
public class SerializeFactory {

    private static SerializeFactory instance;

    private final SAXParserStackCreator creator;
    private final ILogger logger;

    private SerializeFactory(SAXParserStackCreator creator, ILogger logger) {
        this.creator = creator;
        this.logger = logger;
    }

    public static synchronized void initialize(SAXParserStackCreator creator, ILogger logger) {
        instance = new SerializeFactory(creator, logger);
    }

    public static synchronized SerializeFactory instance() {
        return instance;
    }

    /**
     * @param namespaces namespace URI to the prefix its element names are given (null: no prefix)
     */
    public SAXParserStack createParser(Map<String, String> namespaces) {
        if (logger != null) {
            logger.verbose("SerializeFactory", "createParser(" + namespaces + ")");
        }
        return creator.createParser(namespaces);
    }
}
