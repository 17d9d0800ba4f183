/*
 * Shows a view at a given width and height, reporting open, magnify and close through a callback.
 */
package com.draratro.drbd.epubreader2.sview2;

interface IExtensionView {

	interface ICallback {
		void onClose();
		void onMagnify(float scale, float factor);
		void onOpen(float scale, float factor);
	}

	void show(float width, float height, ICallback callback);

}
