package com.draratro.drbd.reader.widget.readerstore.bannerfactory;

/**
 * The banner source for each kind of banner the widget shows: 1 the banners stored from the last
 * store update, 2 fresh banners from the store, 4 the default banner (default image and store
 * address); any other kind is the initial state, which has none.
 */
public final class BannerFactory {

	private BannerFactory() {
	}

	public static Banner getBanner(int type) {
		// Each call returns a new object. Kind 3 and any unknown kind get the initial banner.
		switch (type) {
			case 1:
				return new BannerFromClient();
			case 2:
				return new BannerFromStore();
			case 4:
				return new BannerDefaultFetchFailed();
			default:
				return new BannerInitial();
		}
	}
}
