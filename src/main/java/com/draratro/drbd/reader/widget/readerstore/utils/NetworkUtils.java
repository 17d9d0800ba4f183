/*
 * Reports whether the device has a usable connection, either any active one or Wi-Fi, by reading
 * NetworkInfo from ConnectivityManager and logging the answer.
 */
package com.draratro.drbd.reader.widget.readerstore.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draratro.drbd.java.util.logging.Log;

public class NetworkUtils {

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // All four conditions must hold. With no active network, getActiveNetworkInfo() gives null
        // and the result is false.
        boolean connected = ni != null && ni.isConnected() && ni.isAvailable() && ni.getDetailedState() == NetworkInfo.DetailedState.CONNECTED;
        Log.d("NetworkUtils", "isConnected(): " + connected);
        return connected;
    }

    public static boolean isWiFiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Looks at the Wi-Fi network even when it is not the active one, and relies on the
        // CONNECTED detailed state rather than isConnected().
        boolean connected = ni != null && ni.isAvailable() && ni.getDetailedState() == NetworkInfo.DetailedState.CONNECTED;
        Log.d("NetworkUtils", "isWiFiConnected(): " + connected);
        return connected;
    }
}
