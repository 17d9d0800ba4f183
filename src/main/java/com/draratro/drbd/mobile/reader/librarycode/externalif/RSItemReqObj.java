/*
 * Request object built on taskReqObj; every constructor sets the inherited type to 25 and then
 * fills in a single aid or a list of aids, a titleId and a precedentType. Results are handed back
 * through the two-argument onProcessComplete, and the one-argument form inherited from taskReqObj
 * forwards with isAllSuccessful set to true.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.ArrayList;

public abstract class RSItemReqObj extends taskReqObj {
	
	public abstract void onProcessComplete(Object response, boolean isAllSuccessful);
	
	public void onProcessComplete(Object response) {
		onProcessComplete(response, true);
	}
	
	public String aid;
	
	/**
	 * Only the list constructor sets this, and there aid stays null; the other constructors leave
	 * it null.
	 */
	public ArrayList<String> aids;		// for more than one aid
	
	public String titleId;
	
	/**
	 * Stays 0 when the constructor used does not take a precedentType.
	 */
	public int precedentType = 0; 				
	
	public String getAid() {
		return aid;
	}
	
	public ArrayList<String> getAids() {
		return aids;
	}
	
	public int getPrecedentType() {
		return precedentType;
	}
	
	public String getTitleId() {
		return titleId;
	}
	
	public void setAid(String aid) {
		this.aid = aid;
	}
	
	public void setAids(ArrayList<String> aids) {
		this.aids = aids;
	}	
	
	public void setPrecedentType(int precedentType) {
		this.precedentType = precedentType;
	}
	
	public void setTitleId(String titleId) {
		this.titleId = titleId;
	}
	
	/**
	 * Leaves out aids, precedentType and limit, and logs the text verbosely on every call.
	 */
	public String toString() {
		String res = "( aid = " + getAid() +
		             ", titleId = " + getTitleId() + ")";
		
		LogAdapter.verbose("RSItemReqObj", res);
		
		return res;
	}		  
	
	/**
	 * The implicit taskReqObj constructor runs first and sets limit to -1, which stays unless a
	 * limit-taking constructor replaces it.
	 */
	public RSItemReqObj() {
		super.setType(25);
	}
	
	public RSItemReqObj(String aid) {
		super.setType(25);
		setAid(aid);
	}
	
	public RSItemReqObj(String aid, String titleId) {
		super.setType(25);
		setAid(aid);
		setTitleId(titleId);
	}
	
	public RSItemReqObj(String aid, String titleId, int precedentType) {
		super.setType(25);
		setAid(aid);
		setTitleId(titleId);
		setPrecedentType(precedentType);
	}
	
	public RSItemReqObj(ArrayList<String> aids, String titleId, int precedentType) {
		super.setType(25);
		setAids(aids);
		setTitleId(titleId);
		setPrecedentType(precedentType);
	}
	
	/**
	 * Title-only request with a null aid and a limit of 20; the next constructor takes any other
	 * limit.
	 */
	public RSItemReqObj(String titleId, int precedentType) {
		super.setType(25);
		setAid(null);
		setTitleId(titleId);
		setPrecedentType(precedentType);
		setLimit(20);
	}
	
	public RSItemReqObj(String titleId, int precedentType, int limit) {
		super.setType(25);
		setAid(null);
		setTitleId(titleId);
		setPrecedentType(precedentType);
		setLimit(limit);
	}
}
