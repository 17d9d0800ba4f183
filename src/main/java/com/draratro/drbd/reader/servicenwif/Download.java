package com.draratro.drbd.reader.servicenwif;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.drbd.reader.java.drm.DRMType;

/**
 * The Download class used to store data used for ebook downloading and archiving process.
 *
 */
public class Download {

	public Context context;
	public String filepath;
	public String primary_key;
	public String data;
	public String book_name; 
	/**
	 * Defaults to 0 like other int fields; a notification id of 0 cannot be told apart from an
	 * unset one.
	 */
	public int notification_id;
	public Handler handler;
	public long mobileNetworkDownloadLimitSizeBytes;
	public String url;
	public String storeID;
	public String drmType;
	public String serviceID;
	public String actionTokenUrl;
	public String entitlementID;
	public String author = "";
	public String downloadDirectory = "";
	public String accrualMethod = "";
	/**
	 * Flags are kept as strings, not booleans; this one defaults to "true" while isArchive
	 * defaults to empty, so callers compare text.
	 */
	public String isSonyContent = "true";
	public String isArchive = ""; 
	/**
	 * Zero means the size is unknown or unset; nothing here checks it against the mobile network
	 * limit.
	 */
	public long downloadFileSizeBytes = 0;
	public int downloadStorageId = 0;
	public boolean contentDownloadStarted = false;
	/**
	 * -1 means no progress has been reported yet, so the first real value (0 or above) always
	 * differs from it.
	 */
	public int lastProgress = -1;
	public long lastProgressUpdateTime = 0;
	public boolean canceled = false;
	/**
	 * Guards only the canceled flag; all other fields are read and written without this lock.
	 */
	public final Object lock = new Object();

	/**
	 * Can be called from any thread; the flag is set under the lock so a worker polling isCanceled
	 * sees it.
	 */
	public void cancel() {
		synchronized (lock) {
			canceled = true;
		}
	}

	/**
	 * @return Whether the download has been canceled or not.
	 */
	public boolean isCanceled() {
		synchronized (lock) {
			return canceled;
		}
	}
	/**
	 * Set handler object to this object.
	 * @param handler The handler Object that receives the result.
	 */
	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}
	/**
	 * Retrieve the handler object from this object.
	 * @return Handler object.
	 */
	public Handler getHandler()
	{
		return this.handler;
	}
	/**
	 * Set Context object for this object.
	 * @param context The context object.
	 */
	public void setContext(Context context)
	{
		this.context = context;
	}
	/**
	 * Retrieve context object from this class.
	 * @return Context object.
	 */
	public Context getContext()
	{
		return this.context;
	}
	/**
	 * The book name used by this object
	 * @param book_name The book name of the currently downloaded/archived book.
	 */
	public void setBook_name(String book_name)
	{
		this.book_name = book_name;
	}
	/**
	 * Return the Book name used by this object.
	 * @return The book name string
	 */
	public String getBook_name()
	{
		return this.book_name;
	}
	/**
	 * The primary key/also download id used for this download/archive process.
	 * @param download_id The primary key of the currently downloaded/archived book.
	 */
	public void setPrimary_key(String download_id)
	{
		this.primary_key = download_id;
	}
	/**
	 * Return the currently set primary key/also downloadID of this asset.
	 * @return The primary key/also download ID of this asset.
	 */
	public String getPrimary_key()
	{
		return this.primary_key;
	}	
	/**
	 * The data used for this object process.
	 * @param data The user data that is used for this process.
	 */
	public void	setData(String data)
	{
		this.data = data;
	}
	/**
	 * Set the full path of downloaded asset in local storage
	 * @param file_path Filepath to set to this object.
	 */
	public void setFilepath(String file_path)
	{
		this.filepath = file_path;
	}
	/**
	 * Retrieve the full filepath of the downloaded asset.
	 * @return The filepath details
	 */
	public String getFilepath()
	{
		return this.filepath;
	}
	/**
	 * Store the mobile network download limit value in bytes
	 * @param mobile_limit The mobile network size limit in bytes 
	 */
	public void setMobileNetworkDownloadLimitSizeBytes(long mobile_limit)
	{
		this.mobileNetworkDownloadLimitSizeBytes = mobile_limit;
	}
	/**
	 * Retrieve the value of mobile network download limit in bytes
	 * @return The mobile network download limit
	 */
	public long getMobileNetworkDownloadLimitSizeBytes()
	{
		return this.mobileNetworkDownloadLimitSizeBytes;
	}
	/**
	 * Data used for this download process.
	 * @return The data that is used for this download process.
	 */
	public String getData()
	{
		return this.data;
	}
	/**
	 * Store the notification id value into this object
	 * @param notification_id The notification ID value
	 */
	public void setNotification_id(int notification_id)
	{
		this.notification_id = notification_id;
	}
	/**
	 * Retrieve the latest set notification id value from this object
	 * @return The notification ID value 
	 */
	public int getNotification_id()
	{
		return this.notification_id;
	}
	/**
	 * Set the URL of the asset to be downloaded/archived
	 * @param url The URL for the download/archive process.
	 */
	public void setUrl(String url)
	{
		this.url = url;
	}
	/**
	 * Retrieve the URL of the asset
	 * @return The URL of the asset.
	 */
	public String getUrl()
	{
		return this.url;
	}	
	/**
	 * Set the storeID of this object
	 * @param storeID The Store ID of the asset.
	 */
	public void setStoreID(String storeID)
	{
		this.storeID = storeID;
	}
	/**
	 * Retrieve the Store ID of this content asset that was previously set by using setStoreID function.
	 * @return The Store ID value.
	 */
	public String getStoreID()
	{
		return this.storeID;
	}
	/**
	 * Store the DRM Type value for this asset
	 * @param drmType The DRM Type of the asset.
	 */
	public void setDrmType(String drmType)
	{
		this.drmType = drmType;
	}
	/**
	 * Retrieve the DRM Type value of this asset that was previously set by using setDrmType function,
	 * defaulting to Marlin when none is set.
	 * @return The DRM Type value.
	 */
	public String getDrmType()
	{
		if (TextUtils.isEmpty(drmType)){
			// The default is stored in the field, so once read, the type stays Marlin and an empty
			// value can no longer be observed.
			drmType = DRMType.MARLIN.toString();
		}
		return drmType;
	}
	/**
	 * Store the Service ID value for this asset.
	 * @param serviceID The Service ID value
	 */
	public void setServiceID(String serviceID)
	{
		this.serviceID =serviceID;
	}
	/**
	 * Retrieve the Service ID value that was previously set by using setServiceID function.
	 * @return The Service ID value 
	 */
	public String getServiceID()
	{
		return this.serviceID;
	}
	/**
	 * Set the action token URL.
	 * @param actionTokenUrl The action token URL.
	 */
	public void setActionTokenUrl(String actionTokenUrl)
	{
		this.actionTokenUrl = actionTokenUrl;
	}
	/**
	 * Retrieve the action token URL that was previously set by using setActionTokenUrl 
	 * @return The action token URL.
	 */
	public String getActionTokenUrl()
	{
		return this.actionTokenUrl;
	}		
	/**
	 * Set the Entitlement ID value for this asset.
	 * @param entitlementID The entitlement ID of this asset
	 */
	public void setEntitlementID(String entitlementID)
	{
		this.entitlementID = entitlementID;
	}
	/**
	 * Retrieve the entitlement ID for this asset.
	 * @return The entitlement ID of this asset.
	 */
	public String getEntitlementID()
	{
		return this.entitlementID;
	}	
	/**
	 * Set the author of the asset
	 * @param author The author of the downloaded/archived asset.
	 */
	public void setAuthor(String author)
	{
		this.author = author;
	}
	/**
	 * Return the currently set author value of this asset.
	 * @return The author of this asset.
	 */
	public String getAuthor()
	{
		return this.author;
	}	
	/**
	 * Set the download directory path that set for this asset
	 * @param downloadDirectory Folder directory where this asset will be stored
	 */
	public void setDownloadDirectory(String downloadDirectory)
	{
		this.downloadDirectory = downloadDirectory;
	}
	/**
	 * Return the currently set download directory path of the asset.
	 * @return The Folder directory of this asset 
	 */
	public String getDownloadDirectory()
	{
		return this.downloadDirectory;
	}	
	/**
	 * Set the accrual method value of this asset 
	 * @param accrualMethod The accrual method type.
	 */
	public void setAccrualMethod(String accrualMethod)
	{
		this.accrualMethod = accrualMethod;
	}
	/**
	 * Return the currently set accrual method value which stored in String format.
	 * @return The accrual method value.
	 */
	public String getAccrualMethod()
	{
		return this.accrualMethod;
	}		
	/**
	 * Set the identifier indicating whether this asset is sony content or not.
	 * @param isSonyContent True or false indicator
	 */
	public void setIsSonyContent(String isSonyContent)
	{
		this.isSonyContent = isSonyContent;
	}
	/**
	 * Retrieve the value indicating whether this asset is sony content or not.
	 * @return True or false string indicator
	 */
	public String getIsSonyContent()
	{
		return this.isSonyContent;
	}	
	/**
	 * Set the flag indicating the download is a real download or an archiving process.
	 * @param isArchive Flag indicating whether this is archiving process or not.
	 */
	public void setIsArchive(String isArchive)
	{
		this.isArchive = isArchive;
	}
	/**
	 * Retrieve the flag indicating whether this asset is an archived asset or not.
	 * @return Flag for asset archived
	 */
	public String getIsArchive()
	{
		return this.isArchive;
	}

	public void setDownloadFileSizeBytes(long downloadFileSizeBytes)
	{
		this.downloadFileSizeBytes = downloadFileSizeBytes;
	}

	public long getDownloadFileSizeBytes()
	{
		return this.downloadFileSizeBytes;
	}

	public void setDownloadStorageId(int downloadStorageId)
	{
		this.downloadStorageId = downloadStorageId;
	}

	public int getDownloadStorageId()
	{
		return this.downloadStorageId;
	}	

	public void setContentDownloadStarted(boolean val)
	{
		this.contentDownloadStarted = val;
	}

	public boolean getContentDownloadStarted()
	{
		return this.contentDownloadStarted;
	}	

	public void setLastProgress(int progress)
	{
		this.lastProgress = progress;
	}

	public int getLastProgress()
	{
		return this.lastProgress;
	}

	public void setLastProgressUpdateTime(long time)
	{
		this.lastProgressUpdateTime = time;
	}

	public long getLastProgressUpdateTime()
	{
		return this.lastProgressUpdateTime;
	}

}
