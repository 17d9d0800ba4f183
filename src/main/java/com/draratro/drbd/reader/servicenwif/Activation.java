package com.draratro.drbd.reader.servicenwif;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.drbd.reader.java.drm.DRMType;

/**
 * The Activation class used to store data for account activation and deactivation.
 */
public class Activation {

	/**
	 * All fields are public, so callers may bypass the setters; only getDrmType applies a default,
	 * every other getter returns the raw field, null when unset.
	 */
	public Context context;
	public String data;
	public String username;
	public String password;
	public String drmType;

	public Handler handler;
	public String serviceID;
	public String actionTokenUrl;
	public String keydistUrl;

	public Activation()
	{

	}
	/**
	 * Store handler object into Activation object.
	 * @param handler The handler Object that receives the result.
	 */
	public void setHandler(Handler handler)
	{
		// The handler is handed to the service callback when the task runs, so it must be set
		// before the task is scheduled or no result is delivered.
		this.handler = handler;
	}
	/**
	 * Retrieve the handler object of Activation object.
	 * @return Handler object.
	 */
	public Handler getHandler()
	{
		return this.handler;
	}	
	/**
	 * Store Context object into Activation object.
	 * @param activity The context object.
	 */
	public void setContext(Context activity)
	{
		this.context = activity;
	}
	/**
	 * Retrieve context object from Activation object.
	 * @return Context object.
	 */
	public Context getContext()
	{
		return this.context;
	}
	/**
	 * The username used for DRM activation process.
	 * @param username the username that will be used for activation.
	 */
	public void	setUsername(String username)
	{
		this.username = username;
	}
	/**
	 * The password used for DRM activation process.
	 * @param password The password that will be used for activation.
	 */
	public void	setPassword(String password)
	{
		this.password = password;
	}
	/**
	 * The data used for DRM activation process.
	 * @param data The user data needed by drm for activation process.
	 */
	public void	setData(String data)
	{
		this.data = data;
	}
	/**
	 * The username value that was set by using setUsername() beforehand.
	 * @return Username value
	 */
	public String getUsername()
	{
		return this.username;
	}
	/**
	 * The password value that was set by using setPassword() beforehand.
	 * @return Password value
	 */
	public String getPassword()
	{
		return this.password;
	}
	/**
	 * The data value that was stored to be used in DRM activation process, this has been set by using setData() beforehand.
	 * @return Data value
	 */
	public String getData()
	{
		return this.data;
	}	
	/**
	 * Set the DRM type that System should use for this activation/deactivation process
	 * @param drmType The DRM type name
	 */
	public void setDrmType(String drmType)
	{
		this.drmType = drmType;
	}
	/**
	 * Retrieve the DRM type for this activation/deactivation process, defaulting to Marlin when none is set.
	 * @return DRM type name in String format
	 */
	public String getDrmType()
	{
		if (TextUtils.isEmpty(drmType)){
			// The default is written back into the field, so after the first call getDrmType never
			// returns null or empty and later reads keep Marlin even if the caller never set a
			// type.
			drmType = DRMType.MARLIN.toString();
		}
		return drmType;
	}
	/**
	 * Set the service ID
	 * @param serviceID The service ID value
	 */
	public void setServiceID(String serviceID)
	{
		this.serviceID = serviceID;
	}
	/**
	 * Return the Service ID value that has been previously set.
	 * @return The service ID value
	 */
	public String getServiceID()
	{
		return this.serviceID;
	}
	/**
	 * Set the action token URL
	 * @param actionTokenUrl The URL value
	 */
	public void setActionTokenUrl(String actionTokenUrl)
	{
		this.actionTokenUrl = actionTokenUrl;
	}
	/**
	 * Retrieve the value of previously set action token url.
	 * @return The url in String format
	 */
	public String getActionTokenUrl()
	{
		return this.actionTokenUrl;
	}
	/**
	 * Set the URL for the Marlin Keydist
	 * @param keydistUrl The URL value
	 */
	public void setKeydistUrl(String keydistUrl)
	{
		this.keydistUrl = keydistUrl;
	}
	/**
	 * Retrieve the value of previously set Marlin Keydist url.
	 * @return The URL in String format
	 */
	public String getKeydistUrl()
	{
		return this.keydistUrl;
	}
}
