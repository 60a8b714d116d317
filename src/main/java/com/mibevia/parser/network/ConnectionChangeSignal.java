/*
 * Callback contract that receives the new connectivity state as one boolean.
 */
package com.mibevia.parser.network;

public interface ConnectionChangeSignal {
	void onConnectionChange(boolean isConnected);
}
