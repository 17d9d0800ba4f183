/*
 * Builds one image path per spine page of a fixed-layout EPUB and decodes page thumbnails from
 * those paths. parseOpf reads META-INF/container.xml to find the package document. It then reads
 * that document's spine order, manifest hrefs and layout metadata, and scans each page's XHTML to
 * pick one image. The page list, package, parsed flag and last thumbnail size are static, so every
 * instance shares them, and constructing a new instance resets them. The three getters each parse
 * lazily on first use, and "@" in the list marks a page with no image.
 */
package com.draratro.drbd.epubreader2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 课本列表 item 缩略图显示管理类
 */
public class ThumbnailManager {
	/**
	 * The shared instance handed out by newInstance, replaced whenever a package with a different
	 * content path arrives.
	 */
	private static ThumbnailManager mInstance;

	/**
	 * Page image paths in spine order, one for each itemref that resolves to a manifest item, or
	 * "@" for an imageless page; stays empty for books that are not fixed layout.
	 */
	private static List<String> 	_pageImgPathList;
	private static IEpubPackage 	_epubPackage;

	/**
	 * Size of the last successfully decoded thumbnail; zero until one is decoded, after which
	 * blank placeholders use it.
	 */
	private static int _sampleWidth = 0;
	private static int _sampleHeight = 0;

	/** flag for initialization on parsing opf */
	static boolean mInitialized = false;

	/**
	 * Spine entry holding an itemref's idref and properties attributes; parseOpf reads only the
	 * idref.
	 */
	public class ItemRef {
		private String idref;
		private String properties;

		public ItemRef(String idref, String properties) {
			this.idref = idref;
			this.properties = properties;
		}

		public String getIdRef() {
			return idref;
		}

		public String getProperties() {
			return properties;
		}

		public void setIdRef(String idref) {
			this.idref = idref;
		}

		public void setProperties(String properties) {
			this.properties = properties;
		}
	}

	/**
	 * Empties the shared list and clears the parsed flag, so the next getter call parses the new
	 * package from scratch.
	 */
	public ThumbnailManager(final IEpubPackage epubPackage) {
		_epubPackage = epubPackage;
				
		if (_pageImgPathList != null) {
			_pageImgPathList.clear();
		}
		mInitialized = false;
	}
	
	/**
	 * Returns the shared instance, reusing it when the package has the same content path.
	 * @param epubPackage
	 */
	public static ThumbnailManager newInstance(final IEpubPackage epubPackage) {
		// The cached instance is reused only when the content path matches; then only the package
		// reference is swapped and the parsed list is kept without a reparse.
		if (mInstance == null) {
			mInstance = new ThumbnailManager(epubPackage);
		} else if (_epubPackage == null) {
			mInstance = new ThumbnailManager(epubPackage);
		} else if (_epubPackage.getContentPath().equals(epubPackage.getContentPath())){
			_epubPackage = epubPackage;
		} else {
			mInstance = new ThumbnailManager(epubPackage);
		}
		return mInstance;
	}

	/**
	 * 分析课本缩略图列表
	 */
	private synchronized void parseOpf() {
		// A finished earlier run also returns here; because the flag is set even after an
		// exception, a failed parse is not retried until a new instance resets it.
		if(_epubPackage == null || mInitialized) {
			return;
		}			
		
		final List<ItemRef> itemRefList = new ArrayList<ItemRef>();
		final Map<String, String> idMap = new HashMap<String, String>();
				
		String opfFilePath = null;
		
		InputStream containerxml = null;
		InputStream opfFis = null;
		InputStream xhtmlFis = null;
		
		XmlPullParser opfParser, xmlParser;
		
		// A fresh list replaces the old one first, so a failure partway through leaves only the
		// pages added so far.
		_pageImgPathList = new ArrayList<String>();
		
		try {							
			final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setValidating(false);
			// Relaxed mode accepts loose markup, and namespace awareness makes getName return
			// local names, so prefixed tags still match "rootfile", "item" or "div".
			factory.setFeature(Xml.FEATURE_RELAXED, true);
			factory.setNamespaceAware(true);
			opfParser = factory.newPullParser();

			final String targetContainerXmlPath = "META-INF/container.xml";

			// Starting at START_DOCUMENT makes the first pass fall to the default branch and
			// advance; advancing only while not done stops the scan on the first rootfile.
			int next = XmlPullParser.START_DOCUMENT;
			
			containerxml = _epubPackage.getStream(targetContainerXmlPath).getStream();
			opfParser.setInput(containerxml, null);

			boolean done = false;

			while(!done) {								

				switch(next) {
					case XmlPullParser.START_TAG:
						final String startName = opfParser.getName();

						if (startName.equals("rootfile")) {
							opfFilePath = opfParser.getAttributeValue(null, "full-path");
							done = true;
						}
						break;
					case XmlPullParser.END_DOCUMENT:
						done = true;
						break;
					default:
						break;
				}

				if(!done) {
					next = opfParser.next();
				}
				
			}
			
			containerxml.close();

			// Without a rootfile nothing more is read, and the page count stays 0.
			if (opfFilePath != null) {
				final File f = new File(opfFilePath);
				// Directory of the package document used for manifest hrefs: "OEBPS/content.opf"
				// gives "OEBPS", while a document at the root gives null, and hrefs then stay as
				// written.
				final String mountPoint = f.getParent();

				opfFis = _epubPackage.getStream(opfFilePath).getStream();
				opfParser.setInput(opfFis, null);

				next = XmlPullParser.START_DOCUMENT;
				done = false;

				String renditionItem = null;
				String layoutItem = null;

				while(!done) {									

					switch(next) {
					case XmlPullParser.START_TAG:
						final String startName = opfParser.getName();

						if (startName.equals("itemref")) {
							final String idRef = opfParser.getAttributeValue(null, "idref");
							final String properties = opfParser.getAttributeValue(null, "properties");

							itemRefList.add(new ItemRef(idRef, properties));

						} else if (startName.equals("item")) {
							final String id = opfParser.getAttributeValue(null, "id");
							final String href = opfParser.getAttributeValue(null, "href");

							// For example, id "p1" with href "xhtml/p1.xhtml" maps to
							// "OEBPS/xhtml/p1.xhtml".
							idMap.put(id, new File(mountPoint, href).getPath());
						} else if (startName.equals("meta")) {
							final String property = opfParser.getAttributeValue(null, "property");

							if (property != null) {
								if (property.equalsIgnoreCase("rendition:layout")) {
									// The value is the element's text; nextTag moves onto the
									// closing tag so the loop continues after it, and a meta
									// without text is skipped.
									if (opfParser.next() == XmlPullParser.TEXT) {
										renditionItem = opfParser.getText();
										opfParser.nextTag();
									}
								} else if (property.equalsIgnoreCase("layout:fixed-layout")) {
									if (opfParser.next() == XmlPullParser.TEXT) {
										layoutItem = opfParser.getText();
										opfParser.nextTag();
									}
								}
							}
						}
						break;
					case XmlPullParser.END_DOCUMENT:
						done = true;
						break;
					default:
						break;
					}

					if(!done) {
						next = opfParser.next();
					}
				}
				
				opfFis.close();

				// Only pre-paginated or fixed-layout books get page entries.
				if ((renditionItem != null && renditionItem.equalsIgnoreCase("pre-paginated")) || (layoutItem != null && layoutItem.equalsIgnoreCase("true"))) {
					// Loop files in {@code itemRefList}
					for (int i = 0; i < itemRefList.size(); i++) {
						ItemRef itemRef = itemRefList.get(i);
						
						String href = idMap.get(itemRef.getIdRef());
						
						// Itemrefs with no manifest item add no entry, so list positions can drift
						// from spine positions.
						if (href == null) {
							continue;
						}

						final File f_href = new File(href);
						final String mountPoint_href = f_href.getParent();

						xhtmlFis = _epubPackage.getStream(href).getStream();

						xmlParser = factory.newPullParser();
						xmlParser.setInput(xhtmlFis, null);

						next = XmlPullParser.START_DOCUMENT;
						done = false;

						// True from an opening div of class base_layer until the next closing div
						// of any kind.
						boolean isBaseLayer = false;
						List<String> imgSrcs = new ArrayList<String>();

						while(!done) {							
							switch(next) {
							case XmlPullParser.START_TAG:
								final String startName = xmlParser.getName();
								String imgSrcItem = null;

								if (startName.equals("div")) {
									final String className = xmlParser.getAttributeValue(null, "class");

									if (className != null && className.equals("base_layer")) {
										isBaseLayer = true;
									}
								} else if (xmlParser.getName().equals("image")) {
									imgSrcItem = xmlParser.getAttributeValue(null, "href");
								} else if (xmlParser.getName().equals("img")) {
									imgSrcItem = xmlParser.getAttributeValue(null, "src");
								}

								if (imgSrcItem == null) {
									break;
								}

								// Canonicalizing collapses ".." and makes the path absolute; with
								// working directory "/", page directory "OEBPS/xhtml" and
								// "../img/a.jpg" give "/OEBPS/img/a.jpg", and dropping the first
								// character leaves "OEBPS/img/a.jpg".
								imgSrcItem = new File(mountPoint_href, imgSrcItem).getCanonicalPath();
								imgSrcItem = imgSrcItem.substring(1);

								if (isBaseLayer) {
									// An image inside the base layer is the page image; stop scanning
									imgSrcs.clear();
									imgSrcs.add(imgSrcItem);
									done = true;
									break;
								}

								imgSrcs.add(imgSrcItem);

								break;
							case XmlPullParser.END_TAG:
								final String endName = xmlParser.getName();

								// Any closing div ends the base layer, including one nested inside
								// it.
								if (endName.equals("div")) {
									if (isBaseLayer) {
										isBaseLayer = false;
									}
								}

								break;
							case XmlPullParser.END_DOCUMENT:
								done = true;
								break;
							default:
								break;
							}
							
							if(!done) {
								next = xmlParser.next();
							}							
						}

						xhtmlFis.close();
						
						if (imgSrcs.size() == 1) {
							_pageImgPathList.add(imgSrcs.get(0));
							
						} else if (imgSrcs.size() > 1) {
							// Pick the image with the largest pixel area
							int w = 0, h = 0, iSize = 0;
							int maxSize = 0, maxIndex = 0;
							
							InputStream is = null;							
							BitmapFactory.Options option = null;
							
							for (int k = 0; k < imgSrcs.size(); k++) {
								is = _epubPackage.getStream(imgSrcs.get(k)).getStream();
								option = new BitmapFactory.Options();
								option.inJustDecodeBounds = true;
								// A bounds-only decode fills outWidth and outHeight without
								// allocating pixels; the strict comparison keeps the first of
								// equal areas, so for 800x600 and 600x800 (both 480000) index 0
								// wins.
								BitmapFactory.decodeStream(is, null, option);
								is.close();
								w = option.outWidth;
								h = option.outHeight;
								iSize = w * h;
								if (maxSize < iSize) {
									maxSize = iSize;
									maxIndex = k;
								}
							}
							_pageImgPathList.add(imgSrcs.get(maxIndex));
							
						} else {
							// No image on this page: a blank placeholder is drawn
							_pageImgPathList.add("@");
							
						}
					}
				}
			}
		} catch (XmlPullParserException xppe) {
			// Whatever the exception, the pages already added stay in the list.
			xppe.printStackTrace();
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {

		}
				
		// Set whether or not parsing succeeded; this is what keeps the getters from parsing again.
		mInitialized = true;
	}

	/**
	 * 返回
	 *       缩略图数
	 * 引数
	 *       空
	 */
	public synchronized int getImageCount() {
		if (!mInitialized) {
			parseOpf();
		}

		if (_pageImgPathList == null) {
			return 0;

		} else {
			return _pageImgPathList.size();
		}
	}

	/**
	 * 返回
	 *       课本中每个页面的显示图片存储路径。
	 * 引数
	 *       iPage - 页面位置编号（page number）。
	 */
	public synchronized String getImagePath(int iPage) {
		if (!mInitialized) {
			parseOpf();
		}

		if (_pageImgPathList == null) {
			return null;
		} else if (iPage < 0 || _pageImgPathList.size() <= iPage) {
			return null;
		} else {
			return _pageImgPathList.get(iPage);
		}
	}

	/**
	 * 返回
	 *       Bitmap
	 * 引数
	 *       1) iPage - 缩略图显示的图片页号
	 *       2) height - 缩略图高度
	 *       3) width - 缩略图宽度
	 * 适用场面 缩略图的生成和显示
	 */
	public synchronized Bitmap getThumbnail(int iPage, int height, int width) {

		if (!mInitialized) {
			parseOpf();
		}

		if (_pageImgPathList == null) {
			return null;

		} else if (iPage < 0 || _pageImgPathList.size() <= iPage) {
			return null;

		} else {
			Bitmap retBmp = null;

			// A reentrant call under the same lock; iPage has already been range-checked.
			String imagePath = getImagePath(iPage);

			if (imagePath == null || imagePath.isEmpty()) {
				return null;
			}

			if(imagePath.equals("@")) {
				int w, h;
				
				// A blank page copies the last decoded thumbnail size so it matches the real
				// thumbnails, and falls back to the requested size before any decode.
				w = (_sampleWidth == 0)? width : _sampleWidth;
				h = (_sampleHeight == 0)? height : _sampleHeight;
				
				retBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(retBmp);
				Paint paint = new Paint();
				paint.setColor(Color.WHITE);
				canvas.drawRect(0, 0, w, h, paint);
			} else {
				try {
					InputStream is = _epubPackage.getStream(imagePath).getStream();

					if(is != null) {
						BitmapFactory.Options option = new BitmapFactory.Options();
						option.inJustDecodeBounds = true;						

						// In bounds-only mode this returns null and only reads the size, so the
						// stream is reopened below for the real decode.
						retBmp = BitmapFactory.decodeStream(is, null, option);
						is.close();

						is = null;

						final int h = option.outHeight;
						final int w = option.outWidth;

						int sampleSize = 1;

						// The shorter side is divided by its target and rounded: 3000x2000 into
						// 150 by 200 gives round(2000/200) = 10, while a ratio of 1.4 rounds to 1,
						// meaning no subsampling.
						if(h > height || w > width) {
							// Landscape images are scaled by height, the others by width
							if(w > h) {
								sampleSize = Math.round((float) h / height);
							} else {
								sampleSize = Math.round((float) w / width);
							}
						}

						option.inSampleSize = sampleSize;

						option.inJustDecodeBounds = false;
						is = _epubPackage.getStream(imagePath).getStream();
						if(is != null) {
							retBmp = BitmapFactory.decodeStream(is, null, option);
							is.close();
							is = null;
						}

						// Stores the decoded size for later placeholders; if decoding fails the
						// previous size is kept.
						if (retBmp != null) {
							_sampleWidth= option.outWidth;
							_sampleHeight= option.outHeight;
						}
					}
				} catch (IOException ioe) {

				}
			}
			return retBmp;
		}
	}
}
