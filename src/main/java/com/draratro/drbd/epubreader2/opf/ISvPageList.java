/*
 * List of pages built from spine items, either singly, as a left and right pair, or as OMF pages.
 */
package com.draratro.drbd.epubreader2.opf;

import java.util.List;

interface ISvPageList extends List<ISvPage> {

	void add(ISpine spine);

	void add(ISpine leftSpine, ISpine rightSpine);

	void addAsOmfVertical(ISpine omfPage);

	void addAsOmfHorizontal(ISpine omfPage);

	ISvPage getPageBySpineId(int spineId);

	int getMaxPageNumber();

}
