/*
 * Abstract request holder with aid, titleId and type fields; subclasses implement
 * onProcessComplete to receive the response object.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import com.draratro.drbd.reader.android.util.LogAdapter;

public abstract class NotificationIf {

	public abstract void onProcessComplete(Object response);
	
	public String aid;
	
	public String titleId;
	
	public int type;

	public NotificationIf() {
	}

	public String getAid() {
		return aid;
	}
	
	public String getTitleId() {
		return titleId;
	}
	
	public int getType() {
		return type;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}
	
	public void setTitleId(String titleId) {
		this.titleId = titleId;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Each call writes the built text to the verbose log, so printing or concatenating this object
	 * has a logging side effect.
	 */
	public String toString() {
		String res = "( aid = " + getAid() + 
		             ", titleId = " + getTitleId() +
		             ", type = " + getType() + ")";
		
		LogAdapter.verbose("NotificationIf", res);
		
		return res;
	}		  

       
	public NotificationIf(String aid, String titleId, int type) {
		setAid(aid);
		setTitleId(titleId);
		setType(type);
	}
	
	/**
	 * Leaves titleId null, so toString then shows "titleId = null".
	 */
	public NotificationIf(String aid, int type) {
		setAid(aid);		
		setType(type);
	}
}
