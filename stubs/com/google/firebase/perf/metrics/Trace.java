/* Stand-in for Firebase Performance's Trace (not served here): records its attributes and metrics
 * and writes them to the log when it stops. */
package com.google.firebase.perf.metrics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Trace {
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final Map<String, Long> metrics = new LinkedHashMap<>();
    private long startTime;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void stop() {
        Log.i("Trace", name + " " + (System.currentTimeMillis() - startTime) + " ms " + attributes + " " + metrics);
    }

    public void putAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public void putMetric(String key, long value) {
        metrics.put(key, value);
    }
}
