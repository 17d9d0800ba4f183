/*
 * Variant of BannerFromStore that takes the banner XML and its images from the app's assets
 * instead of the network. get runs the inherited loadBanners, which calls the overridden
 * fetchBannerXml and buildBannerItems. Each image asset is copied into the widget's temp directory
 * and decoded from there. HTTPFactory is not initialized, since no HTTP request is made.
 */
package com.draratro.drbd.reader.widget.readerstore.bannerfactory;

import android.content.Context;
import android.net.Uri;

import com.draratro.drbd.java.util.logging.Log;
import com.draratro.drbd.reader.widget.readerstore.model.BannerItemModel;
import com.draratro.drbd.reader.widget.readerstore.network.BannerException;
import com.draratro.drbd.reader.widget.readerstore.utils.BitmapUtils;
import com.draratro.drbd.reader.widget.readerstore.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BannerFromStoreFake extends BannerFromStore {
	
	private static final String logTag = BannerFromStoreFake.class.getSimpleName();

	public BannerFromStoreFake() {
	}

	@Override
	public List<BannerItemModel> get(Context context, int widgetId) {
		
		this.context = context;
		this.widgetId = widgetId;

		try {
			return loadBanners();
			
		} catch (BannerException e) {
			Log.e(logTag, "Caught Exception", e);
			return null;
		}
	}

	/**
	 * Callers see false, but loadBanners reads the inherited newContent field, which stays true
	 * because this fetchBannerXml never sets it, so parsing, saving and activation still run.
	 */
	@Override
	public boolean isNewContent() {
		return false;
	}
	
	@Override
	public final InputStream fetchBannerXml() throws BannerException {
		try {
			// The stream is closed by the finally block in loadBanners.
			return context.getAssets().open("banner.xml");
		} catch (IOException e) {
			Log.e(logTag, "Caught Exception", e);
			throw new BannerException(e);
		}
	}
	
	@Override
    public final ArrayList buildBannerItems(List xmlEntries) throws BannerException {
		ArrayList banners = new ArrayList();

    	for (Iterator it = xmlEntries.iterator(); it.hasNext();) {
    		final BannerXmlEntry entry = (BannerXmlEntry)it.next();
    		final String imageLink = entry.getImageLink();
			// The link's last path segment names both the asset to open and the saved file; a link
			// ending in /images/top.png gives top.png.
			final Uri imageUri = Uri.parse(imageLink);
			final String imageFileName = imageUri.getLastPathSegment();
			try {
				final String widgetTempLayerPath = getTempStoragePath();
				String inMemoryImagePath = copyFromAssetsToInternalMemory(widgetTempLayerPath, imageFileName);

				if (inMemoryImagePath != null) {

					// update the image file path in xml
					final String widgetActivePath;
					try {
						widgetActivePath = FileUtils.getWidgetActiveStoragePath(widgetId);
					} catch (FileNotFoundException e) {
						throw new BannerException(e);
					}
					// The path points into the active directory, where the image will lie once
					// activateBanner renames temp to active, and it is saved in the temp XML.
					String imagePath = widgetActivePath + File.separator + imageFileName;

					entry.setImagePath(imagePath); // set local path

					String storeLink = entry.getStoreLink();

					BannerItemModel bannerModel = null;
					BannerItemModel newModel = new BannerItemModel();
					try {
						final byte[] imageContents = FileUtils.read(inMemoryImagePath);
						newModel.setBitmap(BitmapUtils.getBitmap(context.getResources(), imageContents));
						newModel.setUrl(storeLink);
						bannerModel = newModel;
					} catch (IOException e) {
					}

					banners.add(bannerModel);
				} else {
					Log.e(logTag, "getBannerItemDetails(): Image File Path: NULL");
					banners = null;
					break;
				}
			} catch (IOException e) {
				Log.e(logTag, "Caught Exception", e);
			}
    	}
    	return banners;
    }

	/**
	 * Copies the named asset to localImagesDir and returns the file's path, or null when
	 * localImagesDir is null.
	 */
	private String copyFromAssetsToInternalMemory(String localImagesDir,
			String imageFileName) throws IOException {
		InputStream is = context.getAssets().open(imageFileName);
		
		String path = null;
		if (localImagesDir != null) {
			path = localImagesDir + File.separator + imageFileName;
		}
		FileUtils.save(is, path);
		
		if (is != null) {
			is.close();
		}
		return path;
	}
	
}
