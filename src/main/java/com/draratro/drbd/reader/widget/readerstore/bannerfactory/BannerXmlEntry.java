/*
 * Holds the identifiers and links of one banner and renders them as an XML entry element, with an
 * id, a banner-detail link and a media element, through toXml().
 */
package com.draratro.drbd.reader.widget.readerstore.bannerfactory;

import android.text.TextUtils;

public class BannerXmlEntry {
	
	public String id;
	public String imageLink;
	public String storeLink;
	public String imagePath;
	
	public String getId() {
		return id;
	}

	public String getImageLink() {
		return imageLink;
	}

	public String getImagePath() {
		return imagePath;
	}

	public String getStoreLink() {
		return storeLink;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setImageLink(String iLink) {
		this.imageLink = iLink;
	}

	public void setImagePath(String iPath) {
		this.imagePath = iPath;
	}

	public void setStoreLink(String sLink) {
		this.storeLink = sLink;
	}
	
	/**
	 * Only storeLink is escaped with TextUtils.htmlEncode, and null becomes an empty href. id and
	 * imagePath are appended raw, so null is written as the text "null". imageLink is not written
	 * at all.
	 */
	public String toXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<entry>\n");
		sb.append("  <id>").append(id).append("</id>\n");
		sb.append("  <link rel=\"banner-detail\" type=\"text/html\" href=\"").append(storeLink == null ? "" : TextUtils.htmlEncode(storeLink)).append("\" />\n");
		sb.append("  <media type=\"bannerImage1x2HighDpi\" url=\"").append(imagePath).append("\" />\n");
		sb.append("</entry>\n");
		return sb.toString();
	}
}
