/*
 * Gives access to the book direction as a single int.
 */
package com.draratro.drbd.epubreader2.renderer;

interface IPageRendererInfo {
	int getBookDirection();
}
