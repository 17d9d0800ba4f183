package com.draratro.drbd.reader.widget.readerstore.bannerfactory;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.draratro.drbd.android.net.http.HTTPCreatorBase;
import com.draratro.drbd.java.io.FileSystem;
import com.draratro.drbd.java.net.http.HTTPFactory;
import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.java.util.logging.Log;
import com.draratro.drbd.java.util.logging.LogFactory;
import com.draratro.drbd.reader.widget.readerstore.R;
import com.draratro.drbd.reader.widget.readerstore.model.BannerItemModel;
import com.draratro.drbd.reader.widget.readerstore.network.BannerException;
import com.draratro.drbd.reader.widget.readerstore.network.BannerXmlCommand;
import com.draratro.drbd.reader.widget.readerstore.network.BannerXmlImageCommand;
import com.draratro.drbd.reader.widget.readerstore.parsers.BannerParser;
import com.draratro.drbd.reader.widget.readerstore.utils.BitmapUtils;
import com.draratro.drbd.reader.widget.readerstore.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Downloads the banner XML and images into a temp directory, then swaps it in as the widget's
 * active directory.
 */
public class BannerFromStore implements Banner {
	
	private static final String logTag = BannerFromStore.class.getSimpleName();
	
	public Context context;
	public int widgetId;
	/**
	 * Starts true but is overwritten by each fetch. When false, nothing is parsed and loadBanners
	 * returns null.
	 */
	public boolean newContent = true;
	
	@Override
	public List<BannerItemModel> get(Context context, int widgetId) {
		
		this.context = context;
		this.widgetId = widgetId;

		try {
			HTTPFactory.initialize(new HTTPCreatorBase(), LogFactory.instance().createLogger());
			return loadBanners();
			
		} catch (BannerException e) {
			Log.e(logTag, "Caught Exception : " + e.toString(), e);
			return null;
		}
	}
	
	@Override
	public boolean isNewContent() {
		return newContent;
	}
	

	public final List loadBanners () throws BannerException {
	
		List<BannerItemModel> bannerItemModels = null;

		InputStream httpResponseStream = null;
		
		try {
			// Fetch banner xml from server URL
			httpResponseStream = fetchBannerXml();
			
			if (newContent) {
				List<BannerXmlEntry> bannerXmlEntries;
				if (httpResponseStream != null) {
					bannerXmlEntries = BannerParser.parseItems(httpResponseStream);
				} else {
					Log.e(logTag, "parseBannerXml():  Banner XML Stream: NULL");
					bannerXmlEntries = null;
				}
	
				// An empty or unparseable feed leaves the current active directory untouched and
				// returns null.
				if (bannerXmlEntries != null && bannerXmlEntries.size() > 0) {
					// Make the Temp Directory where downloaded Banner's are saved
					// to activate, first make directory where images and xml files to be cached
					if ( !createWidgetTempStoragePath()) {
						String errorMessage = "creating temp storage path: failed <widgetId: " + widgetId + ">";
						Log.e(logTag, errorMessage);
						throw new BannerException(errorMessage);
					}
					
					// Images are saved into the temp directory, so it must exist first.
					bannerItemModels = buildBannerItems(bannerXmlEntries);
					
					if (bannerItemModels != null) {
						// The XML is saved only when every image was built, so a failed build
						// leaves no XML in temp.
						saveTempBannerXml(bannerXmlEntries);
					}
					
					// make active path, point to tmp
					activateBanner();
				}
				// else nothing was fetched and the temp storage path is never made
			}
		} finally {

			if (httpResponseStream != null)  {
				try {
					httpResponseStream.close();
				}
				catch (IOException e) {
					Log.e(logTag, "Caught Exception : " + e.toString(), e);
				}
			}
		}

		return bannerItemModels;
	}

	/**
	 * Replace the active layer with the temp layer
	 *
	 * @throws BannerException
	 */
	public final void activateBanner() throws BannerException {

		final String activeWidgetLayerPath;

		try {
			activeWidgetLayerPath = FileUtils.getWidgetActiveStoragePath(widgetId);
		} catch (FileNotFoundException e) {
			throw new BannerException(e);
		}

		// Delete previous banner directory
		final File activeWidgetLayerFile = new File(activeWidgetLayerPath);
		// The old active directory is deleted before the rename because renameTo onto an existing
		// directory can fail. A failed rename leaves the widget with no active directory.
		if (!FileSystem.deleteDirectory(activeWidgetLayerFile)) {
			final String errorMessage = "activateBanner: failed to delete directory active path ("
					+ activeWidgetLayerFile.getPath() + ")";
			Log.e(logTag, errorMessage);
			throw new BannerException(errorMessage);
		}
		Log.d(logTag, "activateBanner: success deleting old active path: " + activeWidgetLayerFile.getPath());

		// RENAME tmp directory to banner's directory
		final String widgetTempLayerPath = getTempStoragePath();
		final File widgetTempLayerFile = new File(widgetTempLayerPath);
		Log.d(logTag, "activateBanner: renaming temp path (" + widgetTempLayerFile.getPath() 
				+ ") to active path (" + activeWidgetLayerFile.getPath() + ")");
		if (!widgetTempLayerFile.renameTo(activeWidgetLayerFile)) {
			final String errorMessage = "activateBanner: failed to rename temp path (" 
					+ widgetTempLayerFile.getPath() + ") to active path (" + activeWidgetLayerFile.getPath() + ")";
			Log.e(logTag, errorMessage);
			throw new BannerException(errorMessage);
		}
		Log.d(logTag, "activateBanner: successfully renamed temp path (" + widgetTempLayerFile.getPath() 
				+ ") to active path (" + activeWidgetLayerFile.getPath() + ")");
	}

	/**
	 * Create Temp Storage Path and return false if there was a problem, true is ok.
	 * @throws BannerException
	 */
	public final boolean createWidgetTempStoragePath() throws BannerException {
		final String widgetTempPath = getTempStoragePath();
		final File widgetTempPathFile = new File(widgetTempPath);
		// Any leftover temp file or directory is removed, so mkdir starts from empty. mkdir
		// creates no missing parents.
		if (widgetTempPathFile.exists()) {
			if (widgetTempPathFile.isDirectory()) {
				if (!FileSystem.deleteDirectory(widgetTempPathFile)) {
					Log.e(logTag, "createWidgetTempStoragePath: failed to delete directory: " + widgetTempPathFile.getPath());
					return false;
				}
			}
			else {
				if (!widgetTempPathFile.delete()) {
					Log.e(logTag, "createWidgetTempStoragePath: failed to delete file: " + widgetTempPathFile.getPath());
					return false;
				}
			}
		}
		return widgetTempPathFile.mkdir();
	}

	public final String getTempStoragePath() throws BannerException {
		try {
			return FileUtils.getWidgetTempStoragePath(widgetId);
		} catch (FileNotFoundException e) {
			throw new BannerException(e);
		}
	}

	public InputStream fetchBannerXml() throws BannerException {
		BannerXmlCommand bannerXmlCommand = new BannerXmlCommand(context, widgetId);
		String urlString = getBannerFetchUrl();
		HTTPResponse httpResponse = bannerXmlCommand.execute(urlString);
		
		// Get the notification if the Banner XML is New Content
		newContent = bannerXmlCommand.isNewContent();

		byte[] bannerXmlContentBody = null;
		ByteArrayInputStream bais = null;
		
		if (httpResponse != null) {
			bannerXmlContentBody = httpResponse.getContent();

			if (bannerXmlContentBody != null) {
				bais = new ByteArrayInputStream(bannerXmlContentBody);
			} else {
				Log.e(logTag, "getBannerXmlResponse(): Http Response Content Body NULL");
			}
		} else {
			Log.d(logTag, "getBannerXmlResponse():  Http Response: NULL, mIsNewContent: " + newContent);
		}

		// Null when there was no response or an empty body. The caller then treats it as nothing
		// fetched.
		return bais;
	}


	/**
	 * <p>
	 * Takes BannerXMLEntries List and creates BannerItems for downloading each
	 * and returns BannerItems list, if there's any error it would return null
	 * .
	 * </p>
	 * 
	 * @param xmlEntries -
	 *            the entries to be downloaded and store into respective
	 *            BannerItem model
	 * @return - Null if any error else returns the bannerItems for each entry
	 *         provided as input.
	 * @throws BannerException 
	 */
	public ArrayList buildBannerItems(List xmlEntries) throws BannerException {
		ArrayList banners = new ArrayList();

		
		for (Iterator it = xmlEntries.iterator(); it.hasNext();) {
			BannerXmlEntry entry = (BannerXmlEntry)it.next();
			String imageLink = entry.getImageLink();
			HTTPResponse httpResponse = new BannerXmlImageCommand()
					.execute(imageLink);
			// httpResponse should not be null since new content should already
			// be downloaded
			if (httpResponse != null) {
				final String widgetTempLayerPath = getTempStoragePath();
				String imageFileName = null;
				try {
					imageFileName = BannerXmlImageCommand.saveImageFile(widgetTempLayerPath, httpResponse);
				} catch (IOException e) {
					// A failed image save aborts the whole load, not only this entry.
					throw new BannerException("widget: " + widgetId, e);
				}
				if (imageFileName != null) {

					// update the image file path in xml
					final String widgetActivePath;
					try {
						widgetActivePath = FileUtils.getWidgetActiveStoragePath(widgetId);
					} catch (FileNotFoundException e) {
						throw new BannerException(e);
					}
					// The entry records the active path, not the temp one, because the temp
					// directory is renamed to active once complete.
					final String imagePath = widgetActivePath + File.separator + imageFileName;

					entry.setImagePath(imagePath); // set local path

					String storeLink = entry.getStoreLink();
					final byte[] imageContents = httpResponse.getContent();

					BannerItemModel bannerModel = null;
					// The bitmap is decoded from the downloaded bytes, not reread from the saved
					// file.
					Bitmap bitmap = BitmapUtils.getBitmap(context.getResources(), imageContents);

					if (bitmap != null) {
						bannerModel = new BannerItemModel();
						bannerModel.setBitmap(bitmap);
						bannerModel.setUrl(storeLink);
					}

					if (bannerModel != null) {
						banners.add(bannerModel);
					} else {
						banners = null;
						break;
					}

				} else {
					Log.e(logTag, "getBannerItemDetails(): Image File Path: NULL");
					banners = null;
					break;
				}

			} else {
				Log.e(logTag, "getBannerItemDetails(): Image Http Response: NULL");
				banners = null;
				break;
			}
		}
		return banners;
	}

	/**
	 * Returns the Banner XML URL, the debug one for debuggable builds.
	 */
	private String getBannerFetchUrl() {
		
		try {
			PackageInfo pkgInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// Debuggable builds fetch from the debug URL. If the package lookup fails, the release
			// URL is used.
			if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				return context.getString(R.string.banner_fetch_url_debug);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return context.getString(R.string.banner_fetch_url);
	}

	/**
	 * Saves the parsed bannerXML in a file in the widgetId 
	 * specific temp storage directory.
	 * 
	 * @throws BannerException
	 *             if any error occurs while saving the files
	 */
	public final void saveTempBannerXml(List bannerXmlEntries) throws BannerException {
		// save xml entries
		BannerXml bannerXml = new BannerXml(bannerXmlEntries);
		final String bannerXmlFileName;
		try {
			bannerXmlFileName = FileUtils.getWidgetTempBannerXmlFilePath(widgetId);
		} catch (FileNotFoundException e) {
			throw new BannerException(e);
		}
		try {
			bannerXml.saveToFile(bannerXmlFileName);
		} catch (IOException e) {
			throw new BannerException("widget: " + widgetId + ", fileName: " + (bannerXmlFileName == null ? "null" : bannerXmlFileName), e);
		}
	}
	
}
