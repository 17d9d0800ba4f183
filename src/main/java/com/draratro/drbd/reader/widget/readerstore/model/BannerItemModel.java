/*
 * Pairs a banner image URL with its decoded Bitmap. destroy() drops both references.
 */
package com.draratro.drbd.reader.widget.readerstore.model;

import android.graphics.Bitmap;

public class BannerItemModel {
	
	public String url;
	public Bitmap bitmap;
	
	public void destroy() {
		this.bitmap = null;
		this.url = null;		
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public String getUrl() {
		return url;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
