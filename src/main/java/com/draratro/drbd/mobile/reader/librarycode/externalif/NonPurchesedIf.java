/*
 * Abstract request holder carrying an aid string and an integer type; subclasses implement
 * onProcessComplete to receive the response object.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import com.draratro.drbd.reader.android.util.LogAdapter;

public abstract class NonPurchesedIf {

	public abstract void onProcessComplete(Object response);
	
	public String aid;
	
	public int type;

	public NonPurchesedIf() {
	}

	public String getAid() {
		return aid;
	}
	
	public int getType() {
		return type;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Builds the description and also writes it to the verbose log each time it is called.
	 */
	public String toString() {
		String res = "( aid = " + getAid() +
		             ", type = " + getType() + ")";
		
		LogAdapter.verbose("NonPurchesedIf", res);
		
		return res;
	}
	
	public NonPurchesedIf(String aid, int type) {
		setAid(aid);		
		setType(type);
	}

}
