package com.draratro.drbd.reader.widget.readerstore.bannerfactory;

import android.content.Context;
import android.graphics.Bitmap;

import com.draratro.drbd.java.util.logging.Log;
import com.draratro.drbd.reader.widget.readerstore.model.BannerItemModel;
import com.draratro.drbd.reader.widget.readerstore.network.BannerException;
import com.draratro.drbd.reader.widget.readerstore.parsers.BannerParser;
import com.draratro.drbd.reader.widget.readerstore.utils.BitmapUtils;
import com.draratro.drbd.reader.widget.readerstore.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Rebuilds banners from the widget's active banner XML and image files already on local storage.
 */
public class BannerFromClient implements Banner {
	
	private static final String logTag = BannerFromClient.class.getSimpleName();

	public Context context;
	public int widgetId;
	
	@Override
	public List<BannerItemModel> get(Context context, int widgetId) {
		
		this.context = context;
		this.widgetId = widgetId;
		
		try {
			return fetchBannerDetails();
		}
		catch (BannerException e) {
			Log.e(logTag, "Caught Exception : " + e.toString(), e);
		}
		// A missing XML file ends here as null instead of an exception.
		return null;
	}

	@Override
	public boolean isNewContent() {
		return false;
	}

	/**
	 * Method will return BannerItem List
	 * 
	 * @return the banner items, or null if they could not be built
	 * @throws com.draratro.drbd.reader.widget.readerstore.network.BannerException 
	 */
	private List<BannerItemModel> fetchBannerDetails() throws BannerException {
		
		// Throws BannerException when the active XML cannot be opened, so the parse below only
		// sees a real stream.
		InputStream httpResponseStream = getBannerXmlResponse();
		List<BannerXmlEntry> BannerItems = parseBannerXml(httpResponseStream);
		
		// Using the Xml Item's build the Banner Objects
		List<BannerItemModel> bannerItemsModel = getBannerItemDetails(BannerItems);

		// The stream is not closed if parsing or building throws before this point.
		if (httpResponseStream != null)  {
			try {
				httpResponseStream.close();
			}
			catch (IOException e) {
				Log.e(logTag, "Caught Exception : " + e.toString(), e);
			}
		}

		return bannerItemsModel;
	}

	/**
	 * Builds a BannerItemModel, containing the bitmap, for each BannerXmlEntry
	 * @param xmlEntries entries referring to the local image files
	 * @return the models, or null if any of them could not be built
	 */
	private List<BannerItemModel> getBannerItemDetails(List<BannerXmlEntry> xmlEntries) {
		
		List<BannerItemModel> bannerItems = null;
		
		if (xmlEntries != null) 	{
			bannerItems = new ArrayList<BannerItemModel>();
			for (BannerXmlEntry entry : xmlEntries) {
				BannerItemModel bannerModel = createBannerItemModel(entry);
				if (bannerModel != null) {
					bannerItems.add(bannerModel);
				} else {
					// All or nothing: one unreadable image discards the whole list, so a partial
					// banner set is never returned.
					bannerItems = null;
					break;
				}
			}
		} else {
			Log.e(logTag, "getBannerItemDetails(): bannerIetms null");
		}
		return bannerItems;
	}

	private BannerItemModel createBannerItemModel(BannerXmlEntry bannerItem) {

		BannerItemModel bannerModel = null;

		try {
			// The image link holds a local file path here, rewritten when the banner was
			// downloaded and activated.
			byte[] imageContents = FileUtils.read(bannerItem.getImageLink());
			Bitmap bitmap = BitmapUtils.getBitmap(context.getResources(), imageContents);

		    if (bitmap != null) {
		    	bannerModel = new BannerItemModel();
		    	bannerModel.setBitmap(bitmap);
		    	bannerModel.setUrl(bannerItem.getStoreLink());
		    }

		} catch (IOException e) {
			Log.e(logTag, "FileUtils.read() throws IOException: " + e);
		}
		
		return bannerModel;
	}

	/**
	 * Opens the active banner XML file of this widget.
	 * 
	 * @return stream of the banner XML file
	 */
	private InputStream getBannerXmlResponse() throws BannerException {

		InputStream inStream = null;

		try {
			String filePath = FileUtils.getWidgetActiveBannerXmlFilePath(widgetId);
			inStream = new FileInputStream(new File(filePath));
		}
		catch (IOException e) {
			Log.e(logTag, "Caught Exception : " + e.toString(), e);
			throw new BannerException(e);
		}

		return inStream;
	}

	/**
	 * Parse Banner XML Stream and Build it to Banner.Item List
	 * 
	 * @param xmlStream Banner XML as Stream
	 * @return List of Banner.Items
	 */
	private List<BannerXmlEntry> parseBannerXml(InputStream xmlStream) 
																	throws BannerException {

		List<BannerXmlEntry> bannerItems = null;

		if (xmlStream != null) {
			bannerItems = BannerParser.parseItems(xmlStream);
		} else {
			Log.e(logTag, "parseBannerXml():  Banner XML Stream: NULL");
		}

		return bannerItems;
	}

	private void printBannerItemsModel(List<BannerItemModel> bannerItemsModel) {

		Log.d(logTag, "printBannerItemsModel(): number of items: " + bannerItemsModel.size());

		for (BannerItemModel bannerItemModel : bannerItemsModel) {
			Log.i(logTag, "Banner: " + bannerItemModel.getUrl());
		}
	}
}
