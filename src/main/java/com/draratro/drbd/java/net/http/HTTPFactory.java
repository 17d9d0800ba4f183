package com.draratro.drbd.java.net.http;

import com.draratro.drbd.java.util.logging.ILogger;

/**
 * The one place the app gets its HTTP objects from. The application installs the platform's
 * creator at start; every request and connection is then made through it.
 */
public class HTTPFactory {

    private static HTTPFactory instance;

    private final HTTPCreator creator;
    private final ILogger logger;

    private HTTPFactory(HTTPCreator creator, ILogger logger) {
        this.creator = creator;
        this.logger = logger;
    }

    public static synchronized void initialize(HTTPCreator creator, ILogger logger) {
        instance = new HTTPFactory(creator, logger);
    }

    public static synchronized HTTPFactory instance() {
        return instance;
    }

    public HTTPConnection createHTTPConnection() {
        if (logger != null) {
            logger.verbose("HTTPFactory", "createHTTPConnection()");
        }
        return creator.createHTTPConnection();
    }

    public HTTPRequest createHTTPRequest() {
        return creator.createHTTPRequest();
    }
}
