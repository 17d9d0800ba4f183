/*
 * Abstract base for task requests holding an integer type and limit; subclasses implement
 * onProcessComplete.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

public abstract class taskReqObj {

	public abstract void onProcessComplete(Object response);
	
	public int type;
	
	public int limit;
	
	public int getLimit() {
		return limit;
	}
	
	public int getType() {
		return type;
	}
	
	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Defaults are type 26 and limit -1; a subclass that calls setType afterward replaces the
	 * type.
	 */
	public taskReqObj() {
		type = 26;
		limit = -1;
	}
	
	public taskReqObj(int type, int limit) {
		setType(type);
		setLimit(limit);
	}
	
}
