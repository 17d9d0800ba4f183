/*
 * Holds the current banner list and its etag under the instance lock. Listeners sit under a
 * separate lock on the listener list and are notified synchronously whenever a new list is set.
 */
package com.draratro.drbd.reader.widget.readerstore.model;

import java.util.ArrayList;
import java.util.List;

public class BannerModel {
	public static interface UpdateListener {
		public void onBannerUpdated(BannerModel model);
	}
	
	public String etag;
	public List<BannerItemModel> bannerItems = new ArrayList<BannerItemModel>();
	public final ArrayList<UpdateListener> listeners = new ArrayList<BannerModel.UpdateListener>();
	
	public void addListener(UpdateListener listener) {
		synchronized(listeners) {
			listeners.add(listener);
		}
	}
	
	public List<BannerItemModel> getBannerItemList() {
		synchronized(this) {
			// Returns the stored list itself, with no copy, so callers see later changes made to
			// that list object.
			return bannerItems;	
		}
	}

	public String getEtag() {
		synchronized(this) {
			return etag;	
		}
	}

	public void removeListener(UpdateListener listener) {
		synchronized(listeners) {
			listeners.remove(listener);
		}
	}

	public void setBannerItemList(List<BannerItemModel> banners) {
		synchronized(this) {
			bannerItems = banners;	
		}
		// Listeners are called after the item lock is released, on the thread that set the list.
		synchronized(listeners) {
			for(UpdateListener listener : listeners) {
				listener.onBannerUpdated(this);
			}			
		}
	}

	public void setEtag(String etagStr) {
		synchronized(this) {
			this.etag = etagStr;	
		}
	}
}
