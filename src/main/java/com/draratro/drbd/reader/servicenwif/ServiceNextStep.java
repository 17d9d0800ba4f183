/*
 * Mutable holder for a Handler, a Context and three strings (data, version and debug path), with
 * plain getters and setters. The fields are also public, so they can be set directly; nothing here
 * validates the values.
 */
package com.draratro.drbd.reader.servicenwif;

import android.content.Context;
import android.os.Handler;

public class ServiceNextStep {

	public Handler handler;
	public Context context; 
	public String data; 
	public String version;
	public String debugPath;
	
	
	public Context getContext() {
		return context;
	}
	public String getData() {
		return data;
	}
	public String getDebugPath() {
		return debugPath;
	}
	public Handler getHandler() {
		return handler;
	}
	public String getVersion() {
		return version;
	}
	
	 
	public void setContext(Context context) {
		this.context = context;
	}
	public void setData(String data) {
		this.data = data;
	}
	public void setDebugPath(String debugPath) {
		this.debugPath = debugPath;
	}
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	
}
