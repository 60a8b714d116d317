/*
 * Turns the system's connectivity broadcasts into connection-change signals sent to the dispatcher
 * from the service locator, firing only when the state differs from the last one seen. The
 * starting state is sampled when the object is built, and register must be called before any
 * broadcast arrives.
 */
package com.mibevia.parser.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.mibevia.beep.App;
import com.mibevia.beep.ServiceLocator2;

public class NetworkService extends BroadcastReceiver {

	private boolean connected = ConnectivityService.isConnected();
	private ConnectionChangeSignal connectionChangeSignal = ServiceLocator2.get(ConnectionChangeSignal.class).getDispatcher();

	public void register() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		App.getContext().registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts can repeat an unchanged state, so comparing with the stored flag drops
		// duplicates, and flipping keeps the flag in step with the latest reading.
		if (ConnectivityService.isConnected() != connected) {
			connected = !connected;
			connectionChangeSignal.onConnectionChange(connected);
		}
	}
}
