/*
 * Declares one no-argument callback, onTerminateSearchOp, for implementers to supply.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

public interface ITerminateSearchOp {
	
	public void onTerminateSearchOp();

}
