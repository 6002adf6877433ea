package com.gmail.beuz.notifihue.Tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.gmail.beuz.notifihue.R;

public class ConnectionUtils {

    /**
     * True only when the active network is a connected Wi-Fi network. Mobile data does not count,
     * since the bridge is reached on the local network.
     */
    public static boolean isWiFiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Whether the Wi-Fi radio is switched on, connected or not.
     */
    public static boolean wiFiIsEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    public static void setWifiEnabled(Context context, boolean enabled) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiManager.setWifiEnabled(enabled);
        }
    }

    /**
     * The stored connection flag counts only while Wi-Fi is connected: without Wi-Fi the bridge
     * cannot be reached, whatever the flag says.
     */
    public static boolean bridgeIsConnected(SharedPrefManager prefs, Context context) {
        return isWiFiConnected(context) && prefs.getBoolean(context.getString(R.string.hueBridgeIsConnectedBool));
    }

    /**
     * Wi-Fi is up, the bridge is not connected, and there is a last bridge address to connect to.
     */
    public static boolean shouldReconnectToBridge(SharedPrefManager prefs, Context context) {
        String lastIpAddress = prefs.getLastConnectedIPAddress();
        return isWiFiConnected(context)
                && !prefs.getBoolean(context.getString(R.string.hueBridgeIsConnectedBool))
                && lastIpAddress != null && !lastIpAddress.equals("");
    }
}
