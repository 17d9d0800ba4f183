/*
 * Sends one HTTP request per execute call through a new ExtraHttpClient and turns the reply into
 * an HTTPResponseBase. execute copies the proxy, URL, method, body and headers from the
 * HTTPRequest into an Apache GET or POST. It runs the request with automatic authentication and
 * redirects turned off, then fills the response with the status code, the server date, the body
 * bytes and the request URL. The client's connection manager is shut down after every call. The
 * static dateFormat is shared by all instances and guarded by the class lock, and each constructor
 * replaces it.
 */
package com.draratro.drbd.android.net.http;

import com.draratro.drbd.android.http.impl.client.ExtraHttpClient;
import com.draratro.drbd.java.net.http.HTTPConnection;
import com.draratro.drbd.java.net.http.HTTPConnectionException;
import com.draratro.drbd.java.net.http.HTTPRequest;
import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.java.util.TimeUtil;
import com.draratro.drbd.java.util.logging.ILogger;
import com.draratro.drbd.java.util.logging.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TimeZone;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;

public class HTTPConnectionBase implements HTTPConnection {
	/**
	 * Timeout in milliseconds, 60 * 1000 = 60000 by default; it is handed to the client on each
	 * execute, so a change applies from the next call.
	 */
	public long connectionTimeout = 60 * 1000;
	public ILogger logger = null;
	/**
	 * Stream passed to every ExtraHttpClient built by execute; it stays null when setKeyStoreIn
	 * was never called.
	 */
	public InputStream keyStore = null;
	
	public void setKeyStoreIn(InputStream keyStore) {
		this.keyStore = keyStore;
	}
	
	public HTTPConnectionBase() {
		synchronized (HTTPConnectionBase.class) {
			// Each construction swaps in a new formatter for all instances, under the same class
			// lock that guards parsing; the US locale keeps English day and month names, so server
			// dates parse whatever the device locale is.
			dateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.US);
			dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
		}
	}
	
	public HTTPConnectionBase(ILogger iLogger) {
		this.logger = iLogger;
		
		synchronized (HTTPConnectionBase.class) {
			dateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.US);
			dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
		}
	}
	
	@Override
	public HTTPRequest createHTTPRequest() {
		return new HTTPRequestBase();
	}

	@Override
	public HTTPRequest createHTTPRequest(String method, String url, SortedMap<String, String> headers, String body) {
		return new HTTPRequestBase(method, url, headers, body);
	}

	@Override
	public HTTPResponse execute(HTTPRequest http_request) throws HTTPConnectionException, SSLPeerUnverifiedException {
		
		if (this.logger != null)
			this.logger.verbose("HTTPConnectionBase", "execute()\n http_request :\n" + http_request);
		
		DefaultHttpClient httpClient = null;
		// Holds a peer-verification failure so it can be rethrown after shutdown; its catch must
		// stay ahead of the IOException catch because it is a subclass of IOException.
		SSLPeerUnverifiedException sslPeerUnverifiedException = null;
		
		try {
			httpClient = new ExtraHttpClient(keyStore);
			((ExtraHttpClient)httpClient).setConnectionTimeout(connectionTimeout);
			
			httpClient.getParams().setBooleanParameter(ClientPNames.HANDLE_AUTHENTICATION,false);
			
			httpClient.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);

			// Every request is sent as HTTP/1.0.
			HttpProtocolParams.setVersion(httpClient.getParams(), new ProtocolVersion("HTTP", 1, 0));
			
			String proxyHost = http_request.getProxyHost();
			// An empty proxy host is treated like none, and the proxy port is used only when a
			// host is set.
			if ((proxyHost != null) && (proxyHost.length() > 0)) {
				((ExtraHttpClient)httpClient).setProxy(proxyHost, http_request.getProxyPort());
			}
			
			String url = http_request.getUrl();
	        URL targetUrl = new URL(url);
	        
	        if (targetUrl.getPort() < 0) {
				if (targetUrl.getProtocol().equalsIgnoreCase("https")) {
					targetUrl = new URL(targetUrl.getProtocol(), targetUrl.getHost(), 443, targetUrl.getFile());
				}
			}
	        
	        if (this.logger != null)
		        this.logger.verbose("HTTPConnectionBase", "targetUri : " + targetUrl.toString());
	        
			HttpRequestBase httpRequestBase = null;
			
			// The match is exact and case-sensitive: only "GET" builds an HttpGet, and any other
			// value, including "get", "PUT" or "DELETE", is sent as a POST with a body.
			if (http_request.getMethod().equals("GET")) {
				
				httpRequestBase = new HttpGet(targetUrl.toURI());
				
			} else {
			
				HttpPost httpPost = new HttpPost(targetUrl.toURI());
				httpRequestBase = httpPost;
				
				String contentType = http_request.getContentType();
				if ((contentType == null) || (contentType.length() == 0)) {
					contentType = "application/xml";
				}
				
				String sbody = http_request.getBody();
				if (sbody == null) {
					sbody = "";
				}
				
				if (this.logger != null)
					this.logger.verbose("HTTPConnectionBase", "Post body: contentType:" + contentType + " " + sbody);				
				
				// The stream and the declared length both come from getBytes in the platform
				// default charset, so the length counts bytes, not characters; under UTF-8, "é"
				// gives a length of 2.
				ByteArrayInputStream in = new ByteArrayInputStream(sbody.getBytes());
				InputStreamEntity reqEntity = new InputStreamEntity(in, sbody.getBytes().length);
				reqEntity.setContentType(contentType);
				httpPost.setEntity(reqEntity);
			}

			String userAgent = http_request.getUserAgent();
			if ((userAgent != null) && (userAgent.length() > 0)) {
				httpRequestBase.setHeader("User-Agent", userAgent);
			}

			httpRequestBase.setHeader("Accept", "*/*");
			httpRequestBase.setHeader("Accept-Encoding", "gzip");
			
			String language = http_request.getContentLanguage();
			if ((language == null) || (language.length() == 0)) {
				language = "en-us";
			}
			// Content-Language is sent on GET requests as well as POST requests.
			httpRequestBase.setHeader("Content-Language", language);

			Map<String, String> headers = http_request.getHeaders();
			if (headers != null) {
				// setHeader replaces an earlier header of the same name, so caller headers applied
				// here override the User-Agent, Accept, Accept-Encoding and Content-Language
				// values set above.
				for (Entry<String, String> e : headers.entrySet()) {
					httpRequestBase.setHeader(e.getKey(), e.getValue());
				}
			}
			
			if (this.logger != null) {
				String header_string = "";
				for (Header h : httpRequestBase.getAllHeaders()) {
					header_string += "  " + h.getName() + " #=> " + h.getValue() + "\n";
				}
				this.logger.verbose("HTTPConnectionBase", "httpRequestBase.getAllHeaders()\n" + header_string);
			}
			
			if (this.logger != null)
				this.logger.verbose("HTTPConnectionBase", " ---- executing request ----\n" + httpRequestBase.getRequestLine());

			HttpResponse http_response = httpClient.execute(httpRequestBase, new BasicHttpContext());
			
        	long dateInt = 0;
        	// getFirstHeader returns null when no Date header is present; dateString then stays
        	// null and the local clock fallback below is used.
        	Header dateHeader = http_response.getFirstHeader("Date");
        	String dateString = (dateHeader != null) ? dateHeader.getValue() : null;
        	
        	String contentLength; 
        	if (http_response.containsHeader("Content-Length")) {
        		contentLength = http_response.getFirstHeader("Content-Length").getValue();
        	} else {
        		contentLength = "No Content-Length header."; 
        	}
        	
        	if (this.logger != null) {
				this.logger.verbose("HTTPConnectionBase", "response.content-length   : " + contentLength);
				this.logger.verbose("HTTPConnectionBase", "response.date             : " + dateString);
        	}

        	// The local clock is the fallback date; it is overwritten below only if the Date
        	// header parses.
        	dateInt = TimeUtil.getCurrentTimeUTC();
			if (this.logger != null)
				this.logger.verbose("HTTPConnectionBase", "current-time : " + dateInt);

			try {
				// dateFormat is static and SimpleDateFormat holds state, so it is only used
				// while holding the class lock.
				synchronized (HTTPConnectionBase.class) {
					// A Date header in a format other than the pattern also makes parse throw, and
					// the catch then keeps the local time.
					dateInt = dateFormat.parse(dateString).getTime();
				}
			} catch (Exception err) {
				if (this.logger != null)
					this.logger.verbose("HTTPConnectionBase", "httpDateFormat Exception: " + err.toString());
			}

			StatusLine status_line = http_response.getStatusLine();
			
			HttpEntity entity = http_response.getEntity();
			if (this.logger != null)
				this.logger.verbose("HTTPConnectionBase", "response.getStatusLine() : " + status_line);
			
			HTTPResponse http_current_http_response = new HTTPResponseBase(http_response);
			// The status code is passed on unchanged: error statuses come back as responses rather
			// than exceptions, and 3xx codes reach the caller because redirects are not followed.
			http_current_http_response.setStatusCode(status_line.getStatusCode());
			http_current_http_response.setDate(dateInt);
			
			if( entity!= null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try{
					// The whole body is copied into memory before the finally block shuts the
					// connection manager down, so the returned response no longer needs the
					// connection.
					entity.writeTo(baos);
					http_current_http_response.setContent(baos.toByteArray());
				}finally{
					baos.close();
				}
			}
			http_current_http_response.setUrl(http_request.getUrl());
			return http_current_http_response;
		} catch (SSLPeerUnverifiedException e) {

			// keep the original exception and rethrow it once the client has been shut down
			sslPeerUnverifiedException = e;

		} catch (MalformedURLException e) {
			throw new HTTPConnectionException(e.toString(), e);
		} catch (IOException e) {
			throw new HTTPConnectionException(e.toString(), e);
		} catch (URISyntaxException e) {
			throw new HTTPConnectionException(e.toString(), e);
		} catch (Exception e) {
			// Any other failure, including runtime exceptions from the client or from the request
			// getters, is wrapped in HTTPConnectionException with the cause kept.
			throw new HTTPConnectionException(e.toString(), e);
		} finally {
			
			if( httpClient != null){
				httpClient.getConnectionManager().shutdown();
			}
			
		}

		if (sslPeerUnverifiedException != null) {
			// simply re-throw the original SSLPeerUnverifiedException
			throw sslPeerUnverifiedException;

		} else {
			return null;
		}
	}

	@Override
	public long getConnectionTimeout() {
		return this.connectionTimeout;
	}

	@Override
	public void setConnectionTimeout(long connectionTimeout) {
		// Takes effect on the next execute call, since each call builds a fresh client with this
		// value.
		this.connectionTimeout = connectionTimeout;
	}
	
	public static SimpleDateFormat dateFormat;
	
	private void debugDumpResponseContents(byte[] response_byte_contents) {
		
		String response_contents = null;
		final int DEFAULT_CONTENT_LOG_SIZE = 1024;
		
		int byte_limit = DEFAULT_CONTENT_LOG_SIZE;  
		boolean is_xml = false;

		// Only the first 10 bytes, or fewer for a shorter array, are decoded to check for an XML
		// prolog.
		response_contents = new String(response_byte_contents, 0, response_byte_contents.length < 10 ? response_byte_contents.length : 10);
		if (response_contents.startsWith("<?xml")) {
			is_xml = true;
		}
		
		if(this.logger != null) {
			this.logger.verbose("HTTPConnectionBase", "response.getEntity().size() : "+ Integer.toString(response_byte_contents.length));
		}
		
		// The limit passed to logSafely is the full length for XML and 1024 otherwise, so a
		// 5000-byte JSON body gets a limit of 1024 while a 5000-byte XML body gets 5000.
		int limit = is_xml ? response_byte_contents.length : byte_limit; //limits the output string to 1KB max...
		
		if(this.logger != null) {

			try {
				this.logger.verbose("HTTPConnectionBase", "response.getEntity() : ");
				
				LogUtil.logSafely(this.logger, "HTTPConnectionBase", "http response: ", response_byte_contents, response_byte_contents.length, limit);
				
			} catch (Exception err) {
				if (this.logger != null)
					this.logger.verbose("HTTPConnectionBase", "exception :" + err.toString());
			}
		}
	}
}
