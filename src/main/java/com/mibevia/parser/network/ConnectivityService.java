/*
 * Answers whether the device is connected, and whether it is on Wi-Fi, by reading the system's
 * active network through the app context. Both checks share one lookup that yields null when the
 * connectivity service or the active network is absent, and null always reads as false.
 */
package com.mibevia.parser.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mibevia.beep.App;

public class ConnectivityService {

	public static boolean isConnected() {
		NetworkInfo activeNetwork = getActiveNetworkInfo();
		// A network that is still connecting already counts as connected here.
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}

	public static boolean isOnWifi() {
		NetworkInfo activeNetwork = getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;

	}

	private static NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
	}
}
