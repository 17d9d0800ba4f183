/*
 * Abstract request holder that pairs an aid with a GET or POST request type. Subclasses implement
 * onProcessComplete, which receives a validation-success flag along with the response object.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import com.draratro.drbd.reader.android.util.LogAdapter;

public abstract class PurchaseLaterIf {

	public enum RequestType {
		GET,
		POST
	}
	
	public abstract void onProcessComplete(boolean isSuccessfulValidation, Object response);
	
	public String aid;
	
	public RequestType requestType;
	
	/**
	 * The no-argument constructor leaves aid and requestType null until the setters are called.
	 */
	public PurchaseLaterIf() {
	}
	
	public String getAid() {
		return aid;
	}
	
	public RequestType getRequestType() {
		return requestType;
	}
	
	public void setAid(String aid) {
		this.aid = aid;
	}
	
	public void setRequestType(RequestType requestType) {
		this.requestType = requestType;
	}
	
	/**
	 * Also writes the text to the verbose log as a side effect.
	 */
	public String toString() {
		String res = "( aid = " + getAid() + 
			           ", requestType = " + getRequestType() + 
			           ")";
		
		LogAdapter.verbose("PurchaseLaterIf", res);

		return res;
	}
	
	public PurchaseLaterIf(String aid, RequestType requestType) {
		setAid(aid);
		setRequestType(requestType);
	}
}
