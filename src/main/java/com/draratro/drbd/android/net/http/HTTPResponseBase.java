/*
 * Carries an HTTP response's status code, body bytes, URL and date in fields filled through the
 * setters, and keeps an Apache HttpResponse only for header lookup; the constructor taking that
 * response sets nothing else.
 */
package com.draratro.drbd.android.net.http;

import com.draratro.drbd.java.net.http.HTTPResponse;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class HTTPResponseBase implements HTTPResponse {
    
    public int        statusCode;
    public byte[]     content;
    public HttpResponse  response;
	public String url;
	public long date;

    public HTTPResponseBase() {
    }
    
    public HTTPResponseBase(HttpResponse response) {
        super();
        this.response = response;
    }
    
    @Override
    public byte[] getContent() {
        return this.content;
    }
    
    @Override
    public int getContentLength() {
        return (this.content != null) ? this.content.length : 0;
    }
    
    /**
     * Returns an empty string when content is null or zero-length; otherwise decodes every byte
     * with the platform default charset.
     */
    @Override
    public String getContentStr() {
        int      len    = getContentLength();
        String   retStr = ""; 
        if (len == 0) {
            return retStr;
        }
        retStr = new String(getContent(), 0, len);
        return retStr;
    }
    
    /**
     * Returns the value of the first header with this name, or null when no response is attached
     * or the header is absent.
     */
    @Override
    public String getHeaderField(String name) {
        if (this.response == null) {
            return null;
        }
        Header h = this.response.getFirstHeader(name);
        if (h == null) {
            return null;
        }
        return h.getValue();
    }
    
	@Override
	public long getDate() {
		return date;
	}

    @Override
    public int getStatusCode() {
        return this.statusCode;
    }
    
	@Override
	public String getUrl() {
		return url;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public void setDate(long date) {
		this.date = date;
	}
	
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}

}
