/*
 * Tracks the parser's position as an EPUB CFI element path and a stack of per-element viewports.
 * Callers invoke startTag and endTag for each start and end event in document order. Steps are
 * kept in an int array indexed by depth. bOpen records whether the last call was a start tag,
 * which decides whether the next start tag is a child or a sibling.
 */
package com.draratro.drbd.epubreader2.opf;

import android.graphics.RectF;
import android.text.TextUtils;

import java.util.EmptyStackException;
import java.util.Stack;

import logging.Logger2;

import org.xmlpull.v1.XmlPullParser;

/**
 * XML パース中の現在位置を CFI step として保持し、
 * 要素の style から得た局所 viewport をスタックで管理する。
 */
class ParseContext implements IParseContext
{
	private static final int kInitStepCount = 16;
	private static final int kExtendStepCount = 8;
	/**
	 * steps[0..stepLevel] hold the current path; slots past stepLevel are stale and are
	 * overwritten when the depth returns there.
	 */
	private int steps[];
	private int stepLevel;
	/**
	 * True after startTag until the next startTag or endTag call; false after endTag.
	 */
	private boolean bOpen;
	private Stack<RectF> localViewports = new Stack<>();
	private final RectF kNotDefRect;
	
	public ParseContext()
	{
		// Pushed when neither the element nor any ancestor gave a viewport, so the stack depth
		// still follows the element depth.
		kNotDefRect = new RectF(-1, -1, -1, -1);
		init();
	}

	/**
	 * 初期状態に戻す
	 */
	@Override
	public void clear()
	{
		init();
	}

	/**
	 * 現在位置の CFI step
	 * @return
	 */
	@Override
	public String getCfiStep()
	{
		StringBuilder sb = new StringBuilder();

		// Example: the root start gives /2, its first child /2/2, and that child's next sibling
		// /2/4.
		for (int i = 0; i <= stepLevel; i += 1) {
			sb.append("/");
			sb.append(steps[i]);
		}
		return sb.toString();
	}

	/**
	 * @return the localViewport
	 */
	@Override
	public RectF getLocalViewport()
	{
		RectF rectF = null;

		try {
			rectF = localViewports.peek();
		} catch (EmptyStackException e) {
			rectF = null;
		}

		return rectF;
	}

	private void popLocalViewport()
	{
		try {
			localViewports.pop();
		} catch (EmptyStackException e) {
		}
	}

	private void pushLocalViewport(RectF rectF)
	{
		// 指定が無ければ親の viewport を引き継ぐ
		if (rectF == null) {
			try {
				rectF = localViewports.peek();
			} catch (EmptyStackException e) {
				rectF = kNotDefRect;
			}
		}
		localViewports.push(rectF);
	}

	private void init()
	{
		localViewports.clear();

		steps = new int[kInitStepCount];
		stepLevel = 0;
		bOpen = false;
	}

	private void extendArray()
	{
		int old[] = steps;
		steps = new int[old.length + kExtendStepCount];
		System.arraycopy(old, 0, steps, 0, old.length);
	}

	/**
	 * 終了タグで viewport を戻し、必要なら step の階層を一つ上げる
	 *
	 * @param xpp
	 */
	@Override
	public void endTag(XmlPullParser xpp)
	{
		String name = xpp.getName();

		popLocalViewport();

		// After a leaf element's end tag the level stays, so the next sibling increments the same
		// slot; only an end tag following another end tag climbs a level.
		if (!bOpen) {
			stepLevel -= 1;
		}

		bOpen = false;

		Object[] args = {name, getCfiStep()};
		Logger2.log(args);
		localViewports.toString();
		Logger2.flush();
	}

	/**
	 * 開始タグで viewport を積み、step を進める
	 *
	 * @param xpp
	 */
	@Override
	public void startTag(XmlPullParser xpp)
	{
		String name = xpp.getName();
		String style = xpp.getAttributeValue("", "style");
		RectF rectF;

		if (!TextUtils.isEmpty(style)) {
			rectF = ParseUtils.getRectFromStyle(style);
		} else {
			rectF = null;
		}

		pushLocalViewport(rectF);

		if (bOpen) {
			// 子要素: 階層を一つ下げる
			stepLevel += 1;
			// The array starts at 16 levels and grows by 8 slots whenever the nesting goes deeper.
			if (stepLevel >= steps.length) {
				extendArray();
			}
			steps[stepLevel] = 2;
		} else {
			// 兄弟要素: 要素の step は偶数で進む
			steps[stepLevel] += 2;
		}

		bOpen = true;

		Object[] args = {name, getCfiStep()};
		Logger2.log(args);
		localViewports.toString();
		Logger2.flush();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("viewport stack[\n");
		for (RectF rectF : localViewports) {
			sb.append(rectF);
			sb.append("\n");
		}
		sb.append("viewport ]\n");
		return sb.toString();
	}
}
