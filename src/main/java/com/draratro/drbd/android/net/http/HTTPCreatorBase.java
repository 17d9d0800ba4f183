/*
 * Factory for this package's HTTP implementations: connections are HTTPConnectionBase objects
 * given a logger from LogFactory, while requests and responses come from the no-argument
 * HTTPRequestBase and HTTPResponseBase constructors.
 */
package com.draratro.drbd.android.net.http;

import com.draratro.drbd.java.net.http.HTTPConnection;
import com.draratro.drbd.java.net.http.HTTPCreator;
import com.draratro.drbd.java.net.http.HTTPRequest;
import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.java.util.logging.LogFactory;

public class HTTPCreatorBase implements HTTPCreator {

	@Override
	public HTTPConnection createHTTPConnection() {
		return new HTTPConnectionBase(LogFactory.instance().createLogger());
	}

	@Override
	public HTTPRequest createHTTPRequest() {
		return new HTTPRequestBase();
	}

	@Override
	public HTTPResponse createHTTPResponse() {
		return new HTTPResponseBase();
	}

}
