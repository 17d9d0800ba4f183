package com.draratro.drbd.android.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draratro.drbd.android.settings.AndroidSettingsFactory;

/**
 * Static helpers over ConnectivityManager; each method reads the current state when called and
 * keeps no cache, except the shared receiver below.
 */
public class Network {
	public static NetworkConnectivityBroadcastReceiver connectivityReceiver = null;
	
	/**
	 * Returns null when the connectivity service is absent or no network is active; callers treat
	 * null as "not connected".
	 */
	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			return manager.getActiveNetworkInfo(); 
		} else {
			return null;
		}
	}
	
	/**
	 * Returns null when the connectivity service is absent; isNetworkAvailable treats that as no
	 * network at all.
	 */
	private static NetworkInfo[] getAllNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			return manager.getAllNetworkInfo();
		} else {
			return null;
		}
	}
	

	/**
	 * Check if airplane mode is turned on.
	 * 
	 * <br/>
	 * context must not be null.
	 * 
	 * @return true if airplane mode is turned on, false otherwise.
	 */
	public static boolean isAirplaneModeOn(Context context) {
		
		// Airplane mode alone is not enough: the method reports true only if the setting is on and
		// no usable network is found, so Wi-Fi re-enabled in airplane mode gives false.
		boolean isAirplaneModeOna = AndroidSettingsFactory.instance().isAirplaneModeOn(context);
		boolean isNetworkAvailablea = isNetworkAvailable(context);
	
		return (isAirplaneModeOna && ! isNetworkAvailablea);
	}

	/**
	 * Check if cellular data (3G, 4G, etc) is enable and connected.
	 * 
	 * <br/>
	 * context must not be null.
	 * 
	 * @param context
	 * @return true if cellular (3G, 4G, etc) data is connected, false otherwise.
	 */
	public static boolean isMobileNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// Only the active network counts; a connected mobile link that is not the active one gives
		// false.
		if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * This method is to determine if a network is available or not.
	 * 
	 * <br/>
	 * NOTE, the application must register the following permission to be able to
	 * use this feature. e.g. android.permission.ACCESS_NETWORK_STATE
	 * 
	 * <br />
	 * context must not be null
	 *
	 * @param context
	 * @return true if there is a network, false otherwise.
	 */
	private static boolean isNetworkAvailable(Context context) {

		// check if the active network type is present and available.
		NetworkInfo info = getActiveNetworkInfo(context);
	
		// The active network is checked first so the common case returns without listing every
		// interface.
		if (info != null) {
			int netType = info.getType();
		
			// if there is a network fully connected, return true immediately
			if ((info.isAvailable() == true) && 
					(netType == ConnectivityManager.TYPE_MOBILE
					|| netType == ConnectivityManager.TYPE_WIFI
					|| netType == ConnectivityManager.TYPE_WIMAX
					|| netType == ConnectivityManager.TYPE_ETHERNET)) {
				return true;
			}
		}

		// no there is no valid active network, check in all available networks
		NetworkInfo[] infos = getAllNetworkInfo(context);
	
		// if list was null, then there is no network at all ... yeah!
		if (infos == null) {
			return false;
		}
		
		// start looking for a network in the available list
		for (NetworkInfo h : infos) {
		
			// Same type filter as for the active network; any other type (for example Bluetooth
			// tethering) never counts, even when available.
			int netType = h.getType();
		
			if (h.isAvailable() && 
					(netType == ConnectivityManager.TYPE_MOBILE 
					|| netType == ConnectivityManager.TYPE_WIFI 
					|| netType == ConnectivityManager.TYPE_WIMAX
					|| netType == ConnectivityManager.TYPE_ETHERNET)) {
				return true;
			}
		}
	
		// no network, no service
		return false;
	}
	
	/**
	 * Determine if a network data is being connected
	 * 
	 * <br/>
	 * NOTE, the application must register the following permission to be able to
	 * use this feature. e.g. android.permission.ACCESS_NETWORK_STATE
	 * 
	 * <br/>
	 * context must not be null
	 * 
	 * @return true if network is connected or attempting to connected, false otherwise.
	 */
	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		if (info != null) {
			// A network still in the connecting state already counts as connected here.
			return info.isConnectedOrConnecting();	
		} else {
			return false;
		}
	}
	
	/**
	 * Register a listener to confirm the network connectivity status.
	 * 
	 * If the network status is connected, the network status is passed to 
	 * listener.
	 * 
	 * @param context The context of application.
	 * @param listener If the network is changed, listener is called. 
	 */
	public static void registerNetworkStatusListener(Context context, INetworkStatusListener listener) {
		// Locked on the class so two threads cannot each create and register a receiver; exactly
		// one receiver is started and then shared by all listeners.
		synchronized (Network.class) {
			if (connectivityReceiver == null) {
				connectivityReceiver = new NetworkConnectivityBroadcastReceiver();
				connectivityReceiver.start(context);
			}
			
			// Every call adds to the same shared receiver, which never unregisters here, so
			// listeners stay for the process lifetime.
			connectivityReceiver.registerListener(listener);
		}
	}
}
