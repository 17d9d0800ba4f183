/*
 * Counts start and end tags and gives back the current CFI step.
 */
package com.draratro.drbd.epubreader2.opf;

interface IStackingCounter {

	public void startTag();

	public void endTag();

	public void clear();

	public String getCfiStep();

}
