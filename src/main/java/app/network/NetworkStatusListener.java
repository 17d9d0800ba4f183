package app.network;

import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;

import com.draratro.drbd.android.net.INetworkStatusListener;
import com.draratro.drbd.reader.android.util.LogAdapter;

/**
 * Debug builds register this to log each change of the network connection.
 */
public class NetworkStatusListener implements INetworkStatusListener {

    private static final String TAG = "NetworkStatusListener";

    @Override
    public void onNetworkConnected(NetworkInfo info, WifiInfo wifiInfo) {
        // Null info logs "unknown" instead of failing.
        LogAdapter.info(TAG, "Network connected: " + (info != null ? info.getTypeName() : "unknown")
                + (wifiInfo != null ? " (" + wifiInfo.getSSID() + ")" : ""));
    }

    @Override
    public void onNetworkDisconnected() {
        LogAdapter.info(TAG, "Network disconnected");
    }
}
