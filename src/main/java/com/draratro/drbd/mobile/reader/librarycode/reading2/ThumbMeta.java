/*
 * Reads book metadata and cover images, holding CommonLock.INSTANCE around each parser use so no
 * two threads drive MetadataParser at once. metadata() first asks MetadataParser for every element
 * and builds a map from tag name to a list of per-occurrence maps, where the empty-string key
 * holds the element text and other keys hold attributes. If that gives nothing and the file is
 * DOTBOOK or XMDF, it asks the LegacyViewer service of the current SonyActivity for creator,
 * publisher and title in the same shape. Metadata wraps either map for indexed lookups.
 * checkPlayableContent decides by file type, and only MNB goes through a DRM check.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.RemoteException;

import androidx.appcompat.app.AppCompatActivity;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyActivity;
import com.draratro.drbd.mobile.reader.librarycode.reading2.legacy.CommonLock;
import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.DrmManagerUtil;
import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.Logger;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.jp.DrmManager.DrmManager;
import com.draratro.jp.DrmManager.MetadataElement;
import com.draratro.jp.DrmManager.MetadataParser;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import legacyservice.LegacyServiceIf;
import legacyservice.LegacyServiceProxy;

public final class ThumbMeta {

	/**
	 * Receives an event string, a path and a mimetype; it is called only through the private
	 * invalidCB below, and only when one has been registered.
	 */
	public static interface IInvalidCB {
		public void invalidCB(String eventString, String path, String mimetype);
	}

	/**
	 * While this is null, invalidCB() neither logs nor forwards anything.
	 */
	public IInvalidCB invalidCallback = null;

	static {
		// Table of metadata tags and the attributes of each; the tables are built but not kept
		TreeMap<String, ArrayList<String>> elementAttributes = new TreeMap<String, ArrayList<String>>() {};
		// A null value marks a tag with no attributes listed; a list names the attributes for that
		// tag, e.g. dc:title with file-as.
		elementAttributes.put("epub:version", null);
		elementAttributes.put("dc:identifier", null);
		elementAttributes.put("sony:ebookID", null);
		ArrayList<String> titleAttributes = new ArrayList<String>(1) {};
		titleAttributes.add("file-as");
		elementAttributes.put("dc:title", titleAttributes);
		ArrayList<String> creatorAttributes = new ArrayList<String>(1) {};
		creatorAttributes.add("file-as");
		elementAttributes.put("dc:creator", creatorAttributes);
		ArrayList<String> coverImageAttributes = new ArrayList<String>(3) {};
		coverImageAttributes.add("width");
		coverImageAttributes.add("height");
		coverImageAttributes.add("media-type");
		elementAttributes.put("sony:cover-image", coverImageAttributes);
		elementAttributes.put("dc:format", null);
		ArrayList<String> publicationNameAttributes = new ArrayList<String>(1) {};
		publicationNameAttributes.add("file-as");
		elementAttributes.put("prism:publicationName", publicationNameAttributes);
		elementAttributes.put("sony:publicationNameID", null);
		elementAttributes.put("sony:datatype", null);
		elementAttributes.put("dc:publisher", null);
		elementAttributes.put("dc:subject", null);
		elementAttributes.put("dc:description", null);
		elementAttributes.put("sony:episodeSortKey", null);
		elementAttributes.put("layout:fixed-layout", null);
		elementAttributes.put("rendition:layout", null);
		new TreeMap<String, ArrayList<TreeMap<String, String>>>() {}.put("sony:internalerror", null);
	}

	/**
	 * With the constructor private, instances can only be made inside this class; every public
	 * entry point except setInvalidCB is static.
	 */
	private ThumbMeta() {
	}

	/**
	 * Maps a file's type, as judged from its name, to None when it may be opened and Unknown
	 * otherwise.
	 */
	public static ReaderErrors.DocumentOpenErrors checkPlayableContent(
			Context context, String path) {
		synchronized (CommonLock.INSTANCE) {
			// Only MNB files need a DRM license check
			switch (ReadingEnums.DocumentType.getTypeFromFileName(path)) {
			case ZIP:
			case CBZ:
			case XMDF:
			case DOTBOOK:
				return ReaderErrors.DocumentOpenErrors.None;

			// For MNB the result follows DrmManagerUtil: None when it reports the content
			// playable, Unknown when it does not.
			case MNB:
				if (DrmManagerUtil.checkPlayableContent(context, path)) {
					return ReaderErrors.DocumentOpenErrors.None;
				}
				return ReaderErrors.DocumentOpenErrors.Unknown;

			case EPUB:
			case PDF:
				return ReaderErrors.DocumentOpenErrors.None;
			// Types not listed above, such as an unrecognised extension, leave the switch and get
			// Unknown below.
			default:
				break;
			}
			return ReaderErrors.DocumentOpenErrors.Unknown;
		}
	}

	/**
	 * Returns "" for null; each CRLF, CR or LF becomes one space, then leading and trailing
	 * whitespace is removed, so "  A\r\nB \n" becomes "  A B  " and then "A B".
	 */
	private static String cleanString(String input) {
		if (input == null)
			return "";
		// CRLF is listed first in the alternation so that the pair turns into one space, not two.
		String s = input.replaceAll("\\r\\n|\\r|\\n", " "); // マルチライン文字列からスペースに置き換え
		s = s.replaceAll("\\A\\s+|\\s+\\z", ""); // 最初と最後の空白文字を取り除く。
		return s;
	}

	/**
	 * Returns null when the parser fails to initialise or reports no elements; every return path
	 * closes the parser first.
	 */
	private static TreeMap<String, ArrayList<TreeMap<String, String>>> getMetadata(
			String path, String type, Map<String, String> options) {
		MetadataParser metadataParser = new MetadataParser(path);
		if (!metadataParser.isInitialized()) {
			LogAdapter.debug("ThumbMeta", "lastError: " + DrmManager.getLastError());
			metadataParser.close();
			return null;
		}

		MetadataElement[] metadataElements = metadataParser.getElementsAll();
		if (metadataElements == null) {
			LogAdapter.debug("ThumbMeta", "the content has no metadata: " + path);
			metadataParser.close();
			return null;
		}

		TreeMap<String, ArrayList<TreeMap<String, String>>> map = new TreeMap<String, ArrayList<TreeMap<String, String>>>();
		for (MetadataElement element : metadataElements) {
			if (element == null) {
				continue;
			}

			// Non-STRING elements and attributes store "" as their text, so a lookup finds an
			// empty value rather than null.
			TreeMap<String, String> elementMap = new TreeMap<String, String>();
			String name = element.mName;
			String data = (element.mKind == MetadataElement.ElementKind.STRING) ? element.mText
					: "";
			elementMap.put("", data);

			if (element.mAttributes != null) {
				for (MetadataElement subElement : element.mAttributes) {
					if (subElement == null) {
						continue;
					}

					String subName = subElement.mName;
					String subData = (subElement.mKind == MetadataElement.ElementKind.STRING) ? subElement.mText
							: "";
					elementMap.put(subName, subData);
				}
			}

			// Repeated tags collect in document order, so a book with two dc:creator elements
			// yields a list of size two.
			ArrayList<TreeMap<String, String>> list = map.get(name);
			if (list == null) {
				list = new ArrayList<TreeMap<String, String>>();
				map.put(name, list);
			}
			list.add(elementMap);
		}

		metadataParser.close();

		return map;
	}

	/**
	 * Forwards to the registered callback, logging each null argument as the word null.
	 */
	private void invalidCB(String eventString, String path, String mimetype) {
		if (this.invalidCallback != null) {
			Logger.d("ThumbMeta",
					"invalidCB(" + ((eventString == null) ? "null" : eventString) + ", "
							+ ((path == null) ? "null" : path) + ", "
							+ ((mimetype == null) ? "null" : mimetype) + ") calling registered callback");
			this.invalidCallback.invalidCB(eventString, path, mimetype);
			Logger.d("ThumbMeta", "invalidCB() done");

		} else
			return;
	}

	/**
	 * Returns null when neither the parser nor the LegacyViewer fallback produces a map; otherwise
	 * the map is wrapped in Metadata.
	 */
	public static Metadata metadata(Context context, String path,
			String contentType, Map<String, String> options) {
		TreeMap<String, ArrayList<TreeMap<String, String>>> map;
		// The lock covers only the parser read; the LegacyViewer fallback below runs without it.
		synchronized (CommonLock.INSTANCE) {
			map = getMetadata(path, contentType, options);
		}

		// For DOTBOOK and XMDF files the metadata can still be read through LegacyViewer
		if (null == map) {
			LogAdapter.debug("ThumbMeta", "map is null, try get metadata from LegacyViewer: " + path);

			TreeMap<String, ArrayList<TreeMap<String, String>>> treeMapValue = null;
			ReadingEnums.DocumentType docType = ReadingEnums.DocumentType.getTypeFromFileName(path);
			// Only these two types get the fallback; any other type leaves treeMapValue null, so
			// the method returns null.
			if (docType == ReadingEnums.DocumentType.DOTBOOK || docType == ReadingEnums.DocumentType.XMDF) {
				AppCompatActivity currentActivity = ReaderApp.getCurrentActivity2();
				// The fallback needs the current activity to be a SonyActivity that holds a
				// non-null service interface.
				if (currentActivity instanceof SonyActivity) {
					LogAdapter.verbose("ThumbMeta", "metadata from LegacyViewer");					
					
					LegacyServiceIf serviceIf = ((SonyActivity) currentActivity).getLegacyServiceIf();
					if (null != serviceIf) {
						try {
							LegacyServiceProxy serviceProxy = (LegacyServiceProxy) serviceIf;
							// Each tag is stored as a one-element list whose map keeps the text
							// under "", the same shape getMetadata builds, so Metadata reads both
							// alike.
							String result = serviceProxy.getMetadata(path, contentType, "dc:creator");
							LogAdapter.verbose("ThumbMeta", "serviceIf.getMetadata(path, mime, dc:creator): " + result);
							treeMapValue = new TreeMap<String, ArrayList<TreeMap<String, String>>>();
							ArrayList<TreeMap<String, String>> arrayInnerTreeMapValue = new ArrayList<TreeMap<String, String>>();
							TreeMap<String, String> innerTreeMapValue = new TreeMap<String, String>();
							innerTreeMapValue.put("", result);
							arrayInnerTreeMapValue.add(innerTreeMapValue);
							treeMapValue.put("dc:creator", arrayInnerTreeMapValue);

							result = serviceProxy.getMetadata(path, contentType, "dc:publisher");
							LogAdapter.verbose("ThumbMeta", "serviceIf.getMetadata(path, mime, dc:publisher): " + result);
							arrayInnerTreeMapValue = new ArrayList<TreeMap<String, String>>();
							innerTreeMapValue = new TreeMap<String, String>();
							innerTreeMapValue.put("", result);
							arrayInnerTreeMapValue.add(innerTreeMapValue);
							treeMapValue.put("dc:publisher", arrayInnerTreeMapValue);

							result = serviceProxy.getMetadata(path, contentType, "dc:title");
							LogAdapter.verbose("ThumbMeta", "serviceIf.getMetadata(path, mime, dc:title): " + result);
							arrayInnerTreeMapValue = new ArrayList<TreeMap<String, String>>();
							innerTreeMapValue = new TreeMap<String, String>();
							innerTreeMapValue.put("", result);
							arrayInnerTreeMapValue.add(innerTreeMapValue);
							treeMapValue.put("dc:title", arrayInnerTreeMapValue);
						} catch (RemoteException e) {}
					} else {
						LogAdapter.info("ThumbMeta", "couldn't get serviceIf");
					}
				} else {
					LogAdapter.debug("ThumbMeta", "unsupported activity: currentActivity=" + (currentActivity != null ? currentActivity.toString() : "null"));
				}
			} else {
				//  mime type isn't supported now.
				LogAdapter.debug("ThumbMeta", "mimetype isn't supported stream type: " + docType.getMimeType());
			}
			map = treeMapValue;
		}
		
		if (null == map) {
			return null;
		}
		return new Metadata(map);
	}

	/**
	 * Scales by the smaller of the two ratios so the image fits inside both bounds; for 200x100
	 * into 100x100, zoom is min(0.5, 1.0) = 0.5, giving 100x50, with sizes truncated by the int
	 * cast. A null source gives null.
	 */
	public static Bitmap scaleToFit(final Bitmap sourceImage, final int outputWidth, final int outputHeight) {

		int srcWidth = 0;
		int srcHeight = 0;

		if( sourceImage == null )
			return null;

		srcWidth = sourceImage.getWidth();
		srcHeight = sourceImage.getHeight();

		// the smaller zoom keeps the whole image inside the output size
		float zoom = Math.min(outputWidth / (float) srcWidth, outputHeight / (float) srcHeight);

		int dstWidth = (int) (srcWidth * zoom);
		int dstHeight = (int) (srcHeight * zoom);

		return Bitmap.createScaledBitmap(sourceImage, dstWidth, dstHeight, true);
	}

	/**
	 * Returns the parser's cover image, or whatever the webtoon variant returns when that mode is
	 * enabled; for maxWidth 150 the webtoon call gets 300 and 150.
	 */
	public static Bitmap thumbnail(ContentResolver resolver, String path,
			String contentType, int maxWidth, int maxHeight, int offset,
			int length, int rotate, int position, IInvalidCB invalidCB,
			TreeMap<String, String> options) {
		LogAdapter.debug("ThumbMeta", "thumbnail:" + path);
		Bitmap coverBitmap = null;
		synchronized (CommonLock.INSTANCE) {
			MetadataParser metadataParser = new MetadataParser(path);
			if (metadataParser.isWebtoonEnabled()) {
				coverBitmap = metadataParser.getCoverImageForWebtoon(
						maxWidth * 2, maxWidth);
			} else {
				coverBitmap = metadataParser.getCoverImage();
			}
			// The parser is closed before the lock is released, so the next holder starts with no
			// open parser.
			metadataParser.close();
		}

		return coverBitmap;
	}

	/**
	 * Replaces any earlier callback; passing null stops invalidCB from forwarding.
	 */
	public void setInvalidCB(IInvalidCB cb) {
		this.invalidCallback = cb;
		return;
	}

	/**
	 * Holds tag name to a list of occurrence maps in a raw TreeMap; the constructor copies the
	 * top-level entries, but the inner lists are the caller's objects, and a null map gives an
	 * empty instance.
	 */
	public static class Metadata {
		public final TreeMap elements = new TreeMap();

		public Metadata(TreeMap<String, ArrayList<TreeMap<String, String>>> map) {
			// タグ(キー) → タグ名(0つ以上) → アトリビュート、子要素(にキーがあったら配列表現) ...

			if (map != null)
				elements.putAll(map);
		}

		/**
		 * Replaces any existing occurrences of the key with a single one whose text is value.
		 */
		public void addElement(String key, String value) {
			ArrayList array = new ArrayList();
			TreeMap inner = new TreeMap();
			inner.put("", value);
			array.add(inner);
			elements.put(key, array);
		}

		/**
		 * Returns the text of the index-th occurrence, read through the "" key.
		 */
		public String getElementAtIndex(String key, int index) {
			return getElementAttributeAtIndex(key, index, "");
		}

		/**
		 * Returns null when the key is absent, its list is empty or the chosen map is empty; an
		 * index past the list's end throws IndexOutOfBoundsException from ArrayList.get.
		 */
		@SuppressWarnings("unchecked")
		public String getElementAttributeAtIndex(String key, int index,
												 String attr) {
			if (elements == null)
				return null;

			ArrayList<TreeMap<String, String>> array = (ArrayList<TreeMap<String, String>>) elements.get(key);
			if (array == null || array.size() == 0)
				return null;

			TreeMap<String, String> inner = array.get(index);
			if (inner == null || inner.size() == 0)
				return null;

			return inner.get(attr);
		}

		/**
		 * Returns 0 for an absent key; otherwise the number of occurrences stored for it.
		 */
		public int getElementCount(String key) {
			if (elements == null)
				return 0;

			@SuppressWarnings("unchecked")
			ArrayList<TreeMap<String, String>> array = (ArrayList<TreeMap<String, String>>) elements.get(key);

			return (array == null) ? 0 : array.size();
		}

		/**
		 * Returns the live map, so changes made through it show up in this Metadata.
		 */
		@SuppressWarnings("unchecked")
		public TreeMap<String, ArrayList<TreeMap<String, String>>> getRawData() {
			return elements;
		}

		@Override
		public String toString() {
			return (elements == null) ? "null" : elements.toString();
		}
	}
}
