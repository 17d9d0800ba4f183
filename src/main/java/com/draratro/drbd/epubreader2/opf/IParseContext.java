/*
 * Receives XML pull-parser tag events and exposes the current CFI step and the local viewport.
 */
package com.draratro.drbd.epubreader2.opf;

import android.graphics.RectF;

import org.xmlpull.v1.XmlPullParser;

interface IParseContext {

	void startTag(XmlPullParser parser);

	void endTag(XmlPullParser parser);

	void clear();

	String getCfiStep();

	RectF getLocalViewport();

}
