package com.mibevia.parser.requests;

import com.mibevia.beep.DataStore;

import okhttp3.OkHttpClient;

/**
 * A request made before any init gets a default client from getClient.
 */
public class OkHttpModel implements DataStore {

	private OkHttpClient client;

	@SuppressWarnings({"unused", "RedundantSuppression"})
	public void init(OkHttpClient client) {
		// Only the first non-null client is accepted; a second init throws.
		if (this.client != null) {
			throw new IllegalArgumentException("OkHttpModel already been initialized");
		}
        this.client = client;
    }

	public OkHttpClient getClient() {
		if (client == null) init(new OkHttpClient());
		return client;
	}
}
