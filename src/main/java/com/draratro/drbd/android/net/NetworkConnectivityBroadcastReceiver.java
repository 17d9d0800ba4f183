/*
 * Relays system connectivity-change broadcasts to registered INetworkStatusListener objects. start
 * registers the receiver for the connectivity-change action once, and stop unregisters it, with
 * the started flag guarding both. registerListener adds listeners without duplicates. On each
 * broadcast, onReceive reads the active network, adds WifiInfo only for a Wi-Fi connection, and
 * gives every non-null listener either a connected or a disconnected event. All access to
 * listeners and started happens under the lock on this instance.
 */
package com.draratro.drbd.android.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

public class NetworkConnectivityBroadcastReceiver extends BroadcastReceiver{
	public boolean started = false;
	public final ArrayList listeners = new ArrayList();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		synchronized (this) {
			// With no listeners, the system services are not queried at all.
			if (listeners.size() < 1) {
				return;
			}
		}

		ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mgr == null) return;
        NetworkInfo l3Network = mgr.getActiveNetworkInfo();
        WifiInfo wifiInfo = null;
        boolean isConnected = false;
        // A network that is still connecting counts as connected, so listeners may get
        // onNetworkConnected before data can flow.
        if ((l3Network != null) && (l3Network.isConnectedOrConnecting())) {
            isConnected = true;
            if (l3Network.getType() == ConnectivityManager.TYPE_WIFI) {
            	WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            	if (wifiManager != null) {
            		wifiInfo = wifiManager.getConnectionInfo();
            	}
            }
        } else{
        	isConnected =false;
        }

        synchronized (this) {
			for (int i = 0; i < listeners.size(); i += 1) {
				INetworkStatusListener listener = (INetworkStatusListener) listeners.get(i);

				// registerListener does not reject null, so null entries are skipped here.
				if (listener == null) {
					continue;
				}
	
				// Callbacks run while this receiver's lock is held, so a slow listener delays
				// registerListener, start and stop calls made on other threads.
				if (isConnected == true) {
					listener.onNetworkConnected(l3Network, wifiInfo);
				} else {
					listener.onNetworkDisconnected();
				}
			}
        }
	}
	
	/**
	 * Register a listener.
	 * Duplication of a listener is not allowed.
	 * @param listener a listener
	 */
	public void registerListener(INetworkStatusListener listener) {
		synchronized (this) {
			for (int i = 0; i<listeners.size(); i+=1) {
				INetworkStatusListener registered = (INetworkStatusListener) listeners.get(i);
				// Duplicates are found by reference identity, not equals, so registering the same
				// object twice leaves one entry and one callback per broadcast.
				if (registered == listener) {
					return;
				}
			}
			listeners.add(listener);
		}
	}
	
	public void start(Context context) {
		synchronized (this) {
			// Without this flag, a second start would register the same receiver with the context
			// again.
			if (started == false) {
				IntentFilter f = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
				context.registerReceiver(this, f);
				started = true;
			}
		}
	}
	
	public void stop(Context context) {
		synchronized (this) {
			if (started == true) {
				context.unregisterReceiver(this);
				started = false;
			}
		}
	}
}
