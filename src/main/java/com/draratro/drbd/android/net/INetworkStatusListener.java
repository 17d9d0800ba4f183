package com.draratro.drbd.android.net;

import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;

/**
 *    Interface to confirm the network connectivity status.
 *
 */
public interface INetworkStatusListener {
	
	/**
	 * Called when a network becomes available.
	 */
	abstract public void onNetworkConnected(NetworkInfo info, WifiInfo wifiInfo);
	/**
	 * Called when none of networks available.
	 */
	abstract public void onNetworkDisconnected();
}
