/*
 * Keeps one process-wide instance that stores network and device settings in a single private
 * SharedPreferences file. It has plain string, boolean and int accessors, plus secured strings
 * that are encrypted with AESCBC under a key made from the entry name and an app secret. init must
 * run first to supply a context. close backs the file up into a tmp folder, and a failed string or
 * int read can later restore it through repairPrefs. The class also reports connectivity, builds a
 * device ID and an HTTP user agent, and re-encrypts three secured entries.
 */
package com.draratro.drbd.reader.AppModule;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.drm.DrmManagerClient;
import android.text.TextUtils;

import com.draratro.drbd.android.net.Network;
import com.draratro.drbd.java.crypto.AES;
import com.draratro.drbd.java.crypto.AESCBC;
import com.draratro.drbd.java.io.FileSystem;
import com.draratro.drbd.java.util.StreamUtil;
import com.draratro.drbd.java.util.StringUtil;
import com.draratro.drbd.reader.android.hardware.Device;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.java.app.ReaderAppKeys;
import com.draratro.drbd.reader.java.drm.DRMTools;
import com.draratro.drbd.reader.java.drm.DRMType;
import com.draratro.drbd.reader.java.hardware.DeviceType;
import com.draratro.drbd.reader.java.webapi.WebApiKeys;
import com.draratro.drbd.reader.serviceutil.Tools;
import com.draratro.drbd.reader.webapi.WebApiConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.resources.DebugLogger;
import app.resources.ErrorLogUtil;

public class AppNetworkPreferencesIf
{

    public Context context = null;
    public String drmUid=null;
    public String extraVal=null;

    /**
     * Creates the instance lazily under the class lock. Callers still need init before any
     * preference access, because every accessor opens the file through context.
     */
    public static AppNetworkPreferencesIf getInstance()
    {
        synchronized(AppNetworkPreferencesIf.class){
        if(instance == null) {
            instance = new AppNetworkPreferencesIf();
            
        }
        }
        
        return instance;
    }
    
    public static AppNetworkPreferencesIf instance = null;
    private AppNetworkPreferencesIf() 
    {
    	
    }
    
    public void init(Context context)
    {
        // Keeps the application context rather than the caller's, so the long-lived instance does
        // not hold the passed-in context. The marker write gives the file at least one entry.
        this.context = context.getApplicationContext();
        final boolean whatever = true;
        setStringValue("SonyEreaderNetworkConfig",Boolean.toString(whatever));
        
        LogAdapter.verbose("AppNetworkPreferencesIf", "init context: " + context.getPackageName());
    }
    
    /**
     * Get the current process Context state info  
     * @return The Context instance
     */
    public Context getContext()
    {
        return this.context;
    }
    
    /**
     * Checks to see whether or not device is connected to a network
     * (this does NOT do a network ping test)
     * 
     * @return TRUE if device is connected to a network, FALSE otherwise
     */
    public boolean isConnectedToNetwork()
    {
        return Network.isNetworkConnected(context);
    }

    /**
     * This function will return a boolean value indicating whether Airplane Mode is turned on or not 
     * 
     * @return True if airplane mode is on, false otherwise
     */
    public boolean isAirplaneModeOn()
    {
    	return Network.isAirplaneModeOn(context);
    }
    
    /**
     * Checks to see whether or not device is connected to a Mobile Network
     * (this does NOT do a network ping test)
     * 
     * @return TRUE if device is connected to a Mobile Network, FALSE otherwise
     */
    public boolean isMobileNetworkConnected()
    {
        return Network.isMobileNetworkConnected(context);
    }

    /**
     * Writes synchronously with commit. Any exception, including a null context before init or
     * after close, is only logged, and the value is not stored.
     */
    public void setStringValue(String key, String value)
    {
        try
        {
            SharedPreferences prefs = context.getSharedPreferences("SonyEreaderNetworkConfig", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString(key, value);

            editor.commit();
        }
        catch (Exception e)
        {
            LogAdapter.debug("AppNetworkPreferencesIf", "setStringValue: key=" + key + " : *** Exception saving options: " + e.getMessage());
        }
    }
    
    /**
     * Returns "" when the key is missing or the read fails. A failure also runs repairPrefs, which
     * may restore the file for later reads, but this call still returns "".
     */
    public String getStringValue(String key)
    {
        String value= "";

        try
        {
            SharedPreferences prefs = context.getSharedPreferences("SonyEreaderNetworkConfig", Context.MODE_PRIVATE);

            value = prefs.getString(key, "");

        }
        catch(Exception e)
        {
            LogAdapter.debug("AppNetworkPreferencesIf", "getStringValue: key=" + key + " : *** Exception loading options: " + e.getMessage());
            repairPrefs(); 
        }

        return value;
    }

    public String getExtraVal()
    {
        try{
        String val = extraVal;
        // On phones, the cached raw value is decrypted with AES under "extraval" plus the app
        // secret, then re-encrypted under "extraval" plus the alternate secret. Other device types
        // get the cached value unchanged.
        if(Device.getDeviceType(context) == DeviceType.PHONE){
            val = AES.encrypt("extraval" + WebApiKeys.alternateSecret, AES.decrypt("extraval" + ReaderAppKeys.secretValue, extraVal));
        }
        return val;
        }catch(Exception e){
            ErrorLogUtil.appendAndLogError(e, new StringBuilder("Caught exception: "), "AppNetworkPreferencesIf", e);
            // Any failure, for example extraVal still null because getSecuredStringValue has not
            // cached it, returns the cached field as is.
            return extraVal;
        }
    }
    
    public final String getSecuredStringValue(String key) {
        String secret = ReaderAppKeys.secretValue;
        // The per-entry secret is the key followed by the app secret, so each entry gets a
        // distinct key. setSecuredStringValue builds it the same way, so values round-trip.
        secret = key + secret;
        String defaultValue = "";
        return getSecuredStringValue(secret, key, defaultValue);
    }
    
    /*
     * string value is encrypted for security
     */
    public void setSecuredStringValue(String key, String value)
    {
        String secret = ReaderAppKeys.secretValue;
        secret = key + secret;
         setSecuredStringValue(secret, key, value);
    }

    public void setBoolValue(String key, boolean value) {

        try
        {
            SharedPreferences prefs = context.getSharedPreferences("SonyEreaderNetworkConfig", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean(key, value);

            editor.commit();
        }
        catch (Exception e)
        {
            LogAdapter.debug("AppNetworkPreferencesIf", "setBoolValue: key=" + key + " : *** Exception saving options: " + e.getMessage());
        }
    }

    /**
     * Returns false for a missing key or a read error. Unlike the string and int readers, it does
     * not call repairPrefs.
     */
    public boolean getBoolValue(String key)
    {
        boolean value= false;
        LogAdapter.verbose("AppNetworkPreferencesIf", "getBoolValue");
        

        try
        {
            SharedPreferences prefs = context.getSharedPreferences("SonyEreaderNetworkConfig", Context.MODE_PRIVATE);

            value = prefs.getBoolean(key, false);

        }
        catch(Exception e)
        {
            LogAdapter.debug("AppNetworkPreferencesIf", "getBoolValue: key=" + key + " : *** Exception loading options: " + e.getMessage());
        }

        return value;
    }

    public void setIntValue(String key, int value) {

        try
        {
            SharedPreferences prefs = context.getSharedPreferences("SonyEreaderNetworkConfig", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putInt(key, value);

            editor.commit();
        }
        catch (Exception e)
        {
            LogAdapter.debug("AppNetworkPreferencesIf", "setIntValue: key=" + key + " : *** Exception saving options: " + e.getMessage());
        }
    }

    /**
     * Returns 0 for a missing key or a read error. An error also triggers repairPrefs.
     */
    public int getIntValue(String key)
    {
        int value= 0;

        try
        {
            SharedPreferences prefs = context.getSharedPreferences("SonyEreaderNetworkConfig", Context.MODE_PRIVATE);

            value = prefs.getInt(key, 0);

        }
        catch(Exception e)
        {
            LogAdapter.error("AppNetworkPreferencesIf getIntValue", "key: "+key+ "*** Exception loading options: " + e.getMessage());
            repairPrefs();  
        }

        return value;
    }

    private void repairPrefs() {
        // Restores the backup only when the file reads as empty. A missing or unreadable file
        // counts as fine and is left alone.
        if(!checkNwPrefFile()){
            restoreNetworkSharedPref();
        }
    }
    
	/**
	 * Returns true when context is null, when reading the file throws (for example because it does
	 * not exist), or when it holds text. Returns false only for an empty file.
	 */
	private boolean checkNwPrefFile() {
		if(context==null){
			return true;
		}
		
        String dataDir = context.getApplicationInfo().dataDir;
        
        File nwSettingsFile = new File(dataDir + "/shared_prefs", "SonyEreaderNetworkConfig.xml" );

        String sharedPrefs;
		try {
			sharedPrefs = StreamUtil.streamToString(new FileInputStream(nwSettingsFile));
		} catch (Exception e) {
			LogAdapter.error("AppNetworkPreferencesIf", "checkNwPrefFile exception: " + e.toString());
			return true;
		}

        return !TextUtils.isEmpty(sharedPrefs);
    }
    
    private void backupNetworkSharedPref()
    {
        if(context==null){
            return;
        }

        String dataDir = context.getApplicationInfo().dataDir;
        // The backup lives in dataDir/tmp under the same file name. A failed mkdir is only logged,
        // and the copy that follows then fails and is logged too.
        File tmpDir = new File(dataDir + "/tmp" );
        if( !tmpDir.exists() )
        {
            if( !tmpDir.mkdir() ) LogAdapter.warn("AppNetworkPreferencesIf", "Could not create directory: " + tmpDir.getAbsolutePath());
        }
        File p1 = new File(dataDir + "/shared_prefs", "SonyEreaderNetworkConfig.xml" );
        File p2 = new File(dataDir + "/tmp", "SonyEreaderNetworkConfig.xml" );

        try {
			FileSystem.copy(p1, p2);
		} catch (IOException e) {
			LogAdapter.verbose("copySharedPref", "exception: " + e.toString());
		}
    }

    private void restoreNetworkSharedPref()
    {
        // Does nothing without a context or without the tmp folder, that is, when no backup was
        // ever made.
        if(context==null){
            return;
        }
        
        String dataDir = context.getApplicationInfo().dataDir;
        File tmpDir = new File(dataDir + "/tmp" );
        if( !tmpDir.exists() )
        {
            return;
        }
        
        File p1 = new File(dataDir + "/tmp", "SonyEreaderNetworkConfig.xml" );
        File p2 = new File(dataDir + "/shared_prefs", "SonyEreaderNetworkConfig.xml" );

        try {
			FileSystem.copy(p1, p2);
		} catch (IOException e) {
			LogAdapter.verbose("copySharedPref", "exception: " + e.toString());
		}
    }
    
    
    
    public void close()
    {
        // Backs up only when checkNwPrefFile returns true, so an empty live file never overwrites
        // an earlier backup. Dropping the context afterwards makes the accessors behave as they
        // did before init.
        if(checkNwPrefFile()){
            backupNetworkSharedPref();
        }
        
        context = null;
    }

    
    public String getDeviceID()
    {
        LogAdapter.verbose("AppNetworkPreferencesIf", "getDeviceID");
        
        // ID layout: the 8-character prefix, a 4-character form code (0002 for tablets, 0004
        // otherwise), a 3-character code from the device check, a 1-character type flag of 0, then
        // the device id. Example: a tablet passing the check, with a 20-character id, gives
        // 8+4+3+1+16 = 32 characters.
        StringBuilder deviceId = new StringBuilder("00010000");
        
        if(Device.getDeviceType(context) == DeviceType.TABLET)
        {
            deviceId.append("0002");
        }
        else
        {
            deviceId.append("0004");
        }
        if(Device.isSonyDevice(context)){
            deviceId.append("000");
        }else{
            deviceId.append("001");
        }
        // Only this DRM type yields an ID. Every other type returns null.
        if (DRMTools.getInstance().getDRMType() == DRMType.MARLIN)
        {
                String devid = Tools.get_device_id();
                if(LogAdapter.devMode)
                {   
                    if(devid == null) LogAdapter.verbose("DEBUG!!!", "Marlin Online Pers: DEVICEID: NULL");
                }
                
                String stuid = devid;
                
                if(stuid != null)
                {
                    LogAdapter.verbose("getDeviceID", "MarlinOnlinePers Original STUID: " + stuid);
                    int length2 = stuid.length();
                    final int c = 16;
                    // Keeps the last 16 characters, so a 20-character id becomes substring(4). An
                    // id of 16 characters or fewer is kept whole, which makes the result shorter.
                    if(length2 > c){
                        stuid = stuid.substring(length2 - c);
                    }
                    
                    LogAdapter.verbose("getDeviceID", "MarlinOnlinePers Refactored STUID: " + stuid);
                    int typeflag=0;
                    deviceId.append(String.valueOf(typeflag));
                    deviceId.append(stuid);
                }
                else
                {
                    // Don't return a partial ID.
                    return null;
                }

                return deviceId.toString();
        }

        return null;
    }

    public String getHTTPUserAgent()
    {
        String deviceModel = getDeviceModel();
        
        // For model X1 and version 2.3, this gives PRSHTTP/1.0 (X1; U; Linux; en-us) X1/2.3.
        String USER_AGENT_STRING = "PRSHTTP/1.0 ("+deviceModel+"; U; Linux; en-us) " +deviceModel+"/" + getDeviceVersion();
        
        DebugLogger.log("HTTP USER AGENT: ", USER_AGENT_STRING, "AppNetworkPreferencesIf");
        
        return USER_AGENT_STRING;
    }
    
    public String getDeviceModel()
    {
    	String value = getStringValue(WebApiConstants.Keys.DEVICE_MODEL);

    	// The model is cached in the preferences. The first call, or the first call after
    	// sanityCheckDeviceModel deletes it, asks Device and stores the answer.
    	if(TextUtils.isEmpty(value))
    	{
    		value = Device.getDeviceModel(context);
    		LogAdapter.verbose("AppNetworkPreferencesIf getDeviceModel: ", value != null ? value : "");
    		setStringValue(WebApiConstants.Keys.DEVICE_MODEL, value);
    	}
    	
        return value;
    }
    
    public String getDeviceVersion()
    {
        String deviceVersion = "1.0.0";
        

        try
        {
            // Uses the installed package's versionName and keeps 1.0.0 if the lookup throws.
            PackageInfo pInfo = this.context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            deviceVersion = pInfo.versionName;
        }
        catch(Exception e)
        {
            // Fall back to the default version.
        }

        return deviceVersion;
    }

    public final String getSecuredStringValue(String secret, String key, String defaultValue)
    {
        String value = defaultValue;
        try
        {
            SharedPreferences prefs = context.getSharedPreferences("SonyEreaderNetworkConfig", Context.MODE_PRIVATE);
            value = prefs.getString(key, defaultValue);

            // Caches the raw, still-encrypted stored value for getExtraVal before any decryption
            // happens.
            if(key == "extraval")
            {
                extraVal=value;
            }

            // A null or empty stored value returns the default without decrypting. A value that
            // AESCBC cannot decrypt is logged and also yields the default.
            if ((value != null) && (value.length() >= 1))
            {
                try
                {
                    value = AESCBC.decrypt(secret, value);
                }
                catch (Exception exc)
                {
                    LogAdapter.error("AppNetworkPreferencesIf", "getSecuredStringValue: " + key + ": caught Exception", exc);
                    value = defaultValue;
                }
            }
            else
            {
                value = defaultValue;
            }
        }
        catch (Exception exc)
        {
            LogAdapter.error("AppNetworkPreferencesIf", "getSecuredStringValue: " + key + ": caught Exception", exc);
            // An outer failure, such as a null context, logs and attempts repair. value then still
            // holds defaultValue from the start.
            repairPrefs();
        }

        return value;
    }

    public void setSecuredStringValue(String secret, String key, String value)
    {
        try
        {
            SharedPreferences prefs = context.getSharedPreferences("SonyEreaderNetworkConfig", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // Encryption runs before the put, so if it throws, nothing is written and the old
            // value stays.
            String encryptedValue = AESCBC.encrypt(secret, value);

            editor.putString(key, encryptedValue);

            editor.commit();
        }
        catch (Exception exc)
        {
            LogAdapter.error("AppNetworkPreferencesIf", "setSecuredStringValue: " + key + ": caught Exception", exc);
        }
    }

    private String getDRMUID()
    {
    	// Computes and caches the UID under the class lock, so concurrent callers scan the DRM
    	// engines at most once while it is unset.
    	synchronized (AppNetworkPreferencesIf.class) {

    		if((drmUid==null) || (drmUid.length()<1))
    		{
    			final String MARLIN_BB_PLUG_IN = "Marlin BB plug-in";
    			DRMTools drmHelper = DRMTools.getInstance();
    			DrmManagerClient drmManagerClient = new DrmManagerClient(context);
    			try
    			{
    				String[] drmArray = drmManagerClient.getAvailableDrmEngines();
    				// If no engine name starts with the prefix constant, drmUid stays null and the
    				// next call scans again.
    				drmUid = null;

    				for (String drmEngine : drmArray)
    				{
    					if (!drmEngine.startsWith(MARLIN_BB_PLUG_IN))
    					{
    						continue;
    					}

    					try
    					{
    						// Takes the text after the first slash. With no slash, indexOf gives
    						// -1, the index becomes 0, and the whole engine name is kept.
    						drmUid = drmEngine.substring(drmEngine.indexOf("/")+1);
    					}
    					catch (Exception ex)
    					{
    						continue;
    					}

    					break;
    				}
    			}
    			finally
    			{
    				// The client is released even when listing engines throws. The exception
    				// itself still propagates to the caller.
    				drmManagerClient.release();
    			}
    		}

    		return drmUid;

    	}

    }

    public void deleteKey(String key) {

        try
        {
            SharedPreferences prefs = context.getSharedPreferences("SonyEreaderNetworkConfig", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.remove(key);

            editor.commit();
        }
        catch (Exception e)
        {
            LogAdapter.debug("AppNetworkPreferencesIf", "deleteKey: key=" + key + " : *** Exception saving options: " + e.getMessage());
        }
    
    }

    public void sanityCheckDeviceModel() {

    	// The flag is set whether or not the model was deleted, so the check runs only once per
    	// preferences file.
    	if(!getBoolValue("DeviceModelSanityChecked"))
    	{
    		String deviceModel = getDeviceModel();
    		
    		if(!StringUtil.containsOnlyPrintableAscii(deviceModel))
    		{
    			// Deleting the entry makes the next getDeviceModel read the model from Device
    			// again and store it.
    			deleteKey(WebApiConstants.Keys.DEVICE_MODEL);
    		}
    		
    		setBoolValue("DeviceModelSanityChecked",true);
    	}
    	
		
	}

	/**
	 * Covers three keys: accessToken, accessSecret and the secured-pref key. Each stored value is
	 * decrypted with AES under key plus secret, then written back with AESCBC under the same
	 * secret.
	 */
	public void reencryptSecuredPrefData()
    {
        List<String> secretStringKeysList = new ArrayList<String>();

        secretStringKeysList.add("accessToken");
        secretStringKeysList.add("accessSecret");
        secretStringKeysList.add(WebApiConstants.Keys.SECURED_PREF_KEY);

        SharedPreferences prefs = context.getSharedPreferences("SonyEreaderNetworkConfig", Context.MODE_PRIVATE);
        for(int i = 0; i< secretStringKeysList.size(); i++)
        {
            String key = secretStringKeysList.get(i);

            String secret = key + ReaderAppKeys.secretValue;

            String encryptedValueOld = prefs.getString(key, "");

            // Empty entries are skipped, and so are values that decrypt to empty. A failure on one
            // key is logged without stopping the remaining keys.
            if(!TextUtils.isEmpty(encryptedValueOld))
            {
                try
                {
                    String value = AES.decrypt(secret, encryptedValueOld);

                    if(!TextUtils.isEmpty(value))
                    {
                        SharedPreferences.Editor editor = prefs.edit();

                        String encryptedValue = AESCBC.encrypt(secret, value);

                        editor.putString(key, encryptedValue);

                        // Uses apply, which writes asynchronously, unlike the commit used by the
                        // other writers. Each key gets its own editor.
                        editor.apply();

                        LogAdapter.verbose("AppNetworkPreferencesIf", "reencryptSecuredPrefData: key=" + key);
                    }
                }
                catch (Exception exc)
                {
                    LogAdapter.error("AppNetworkPreferencesIf", "reencryptSecuredPrefData: " + key + ": caught Exception", exc);
                }
            }
        }
    }
}
