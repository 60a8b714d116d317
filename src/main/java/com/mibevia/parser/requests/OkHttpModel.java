package com.mibevia.parser.requests;

import com.mibevia.beep.DataStore;

import okhttp3.OkHttpClient;

/**
 * getClient returns null until init runs, so init must come before any request executes.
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
		return client;
	}
}
