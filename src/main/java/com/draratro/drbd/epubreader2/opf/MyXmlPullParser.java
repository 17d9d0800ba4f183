/*
 * Wraps a namespace-aware XmlPullParser obtained from XmlPullParserFactory and passes each
 * interface call straight to it, except next(). Before advancing, next() asks an ICallback whether
 * parsing should stop and, if so, throws XmlPullParserException. A caller creates it through
 * newInstance, supplies input with either setInput overload, and then drives it with next(). A
 * parse loop built on next() can therefore be aborted from outside between any two events, and the
 * abort surfaces as an ordinary parse error.
 */
package com.draratro.drbd.epubreader2.opf;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XmlPullParser を wrap し、next() の呼び出し毎に ICallback で中断できるようにする。
 */
public class MyXmlPullParser implements XmlPullParser
{
	/**
	 * Real parser that all calls are delegated to; created once in the constructor and never
	 * replaced.
	 */
	private XmlPullParser pp;
	/**
	 * Stop check read on every next() call; when null, next() never interrupts.
	 */
	private ICallback mCallback;

	/**
	 * With namespace awareness on, attribute lookups must pass a namespace URI, such as the empty
	 * string for unprefixed attributes. The factory throws XmlPullParserException if no parser can
	 * be created.
	 */
	private MyXmlPullParser(ICallback c) throws XmlPullParserException
	{
		mCallback = c;

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		pp = factory.newPullParser();
	}

	/**
	 * 作成
	 */
	public static XmlPullParser newInstance(ICallback c) throws XmlPullParserException
	{
		// The return type is the plain interface, so callers see no difference from an unwrapped
		// parser apart from the interruption in next().
		return new MyXmlPullParser(c);
	}

	@Override
	public void defineEntityReplacementText(String entityName, String replacementText) throws XmlPullParserException
	{
		pp.defineEntityReplacementText(entityName, replacementText);
	}

	@Override
	public int getAttributeCount()
	{
		return pp.getAttributeCount();
	}

	@Override
	public String getAttributeName(int index)
	{
		return pp.getAttributeName(index);
	}

	@Override
	public String getAttributeNamespace(int index)
	{
		return pp.getAttributeNamespace(index);
	}

	@Override
	public String getAttributePrefix(int index)
	{
		return pp.getAttributePrefix(index);
	}

	@Override
	public String getAttributeType(int index)
	{
		return pp.getAttributeType(index);
	}

	@Override
	public String getAttributeValue(int index)
	{
		return pp.getAttributeValue(index);
	}

	@Override
	public int getColumnNumber()
	{
		return pp.getColumnNumber();
	}

	@Override
	public int getDepth()
	{
		return pp.getDepth();
	}

	@Override
	public int getEventType() throws XmlPullParserException
	{
		return pp.getEventType();
	}

	@Override
	public boolean getFeature(String name)
	{
		return pp.getFeature(name);
	}

	@Override
	public String getInputEncoding()
	{
		return pp.getInputEncoding();
	}

	@Override
	public int getLineNumber()
	{
		return pp.getLineNumber();
	}

	@Override
	public String getName()
	{
		return pp.getName();
	}

	@Override
	public String getNamespace(String prefix)
	{
		return pp.getNamespace(prefix);
	}

	@Override
	public int getNamespaceCount(int depth) throws XmlPullParserException
	{
		return pp.getNamespaceCount(depth);
	}

	@Override
	public String getNamespacePrefix(int pos) throws XmlPullParserException
	{
		return pp.getNamespacePrefix(pos);
	}

	@Override
	public String getNamespaceUri(int pos) throws XmlPullParserException
	{
		return pp.getNamespaceUri(pos);
	}

	@Override
	public String getPositionDescription()
	{
		return pp.getPositionDescription();
	}

	@Override
	public String getPrefix()
	{
		return pp.getPrefix();
	}

	@Override
	public Object getProperty(String name)
	{
		return pp.getProperty(name);
	}

	@Override
	public String getText()
	{
		return pp.getText();
	}

	@Override
	public char[] getTextCharacters(int[] holderForStartAndLength)
	{
		return pp.getTextCharacters(holderForStartAndLength);
	}

	@Override
	public boolean isAttributeDefault(int index)
	{
		return pp.isAttributeDefault(index);
	}

	@Override
	public boolean isEmptyElementTag() throws XmlPullParserException
	{
		return pp.isEmptyElementTag();
	}

	@Override
	public boolean isWhitespace() throws XmlPullParserException
	{
		return pp.isWhitespace();
	}

	@Override
	public int next() throws XmlPullParserException, IOException
	{
		// Checked before advancing, so when beQuit returns true the wrapped parser stays on the
		// current event; only the message text distinguishes this from a genuine parse error.
		if ( mCallback != null && mCallback.beQuit() ) {
			throw new XmlPullParserException("interrupted at next()");
		}

		return pp.next();
	}

	@Override
	public int nextTag() throws XmlPullParserException, IOException
	{
		// Like nextText and nextToken below, this goes directly to the wrapped parser, so the
		// callback is not consulted on these paths.
		return pp.nextTag();
	}

	@Override
	public String nextText() throws XmlPullParserException, IOException
	{
		return pp.nextText();
	}

	@Override
	public int nextToken() throws XmlPullParserException, IOException
	{
		return pp.nextToken();
	}

	@Override
	public void require(int type, String namespace, String name) throws XmlPullParserException, IOException
	{
		pp.require(type, namespace, name);
	}

	@Override
	public void setFeature(String name, boolean state) throws XmlPullParserException
	{
		pp.setFeature(name, state);
	}

	@Override
	public void setInput(Reader in) throws XmlPullParserException
	{
		// Input must be set here, or with the InputStream overload, before next() is first called.
		pp.setInput(in);
	}

	@Override
	public void setProperty(String name, Object value) throws XmlPullParserException
	{
		pp.setProperty(name, value);
	}

	@Override
	public String getAttributeValue(String namespace, String name)
	{
		// Because the parser is namespace-aware, name is the local name and namespace is the
		// attribute's URI, with the empty string for attributes without a prefix.
		return  pp.getAttributeValue(namespace, name);
	}

	@Override
	public String getNamespace()
	{
		return  pp.getNamespace();
	}

	@Override
	public void setInput(InputStream inputStream, String inputEncoding) throws XmlPullParserException
	{
		pp.setInput(inputStream, inputEncoding);
	}

	public interface ICallback
	{
		/**
		 * Returns true once parsing should be abandoned; it is polled on every next() call, so it
		 * runs once per event.
		 */
		boolean beQuit();
	}
}
