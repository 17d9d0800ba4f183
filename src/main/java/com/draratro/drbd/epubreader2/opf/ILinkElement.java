/*
 * Link area that may carry an image media.
 */
package com.draratro.drbd.epubreader2.opf;

public interface ILinkElement extends IAreaElement {

	IMedia getImageMedia();

	void setImageMedia(IMedia imageMedia);
}
