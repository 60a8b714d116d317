package com.mibevia.beep;

import android.net.Uri;

import com.applovin.impl.i8;
import com.applovin.impl.m8;

import java.util.Map;

public final class ExtractorFactories {

    static {
        // Reads the shared factory instance when this class is loaded.
        m8 factory = m8.a;
    }

    // The uri and map are ignored; the factory's default extractors are returned.
    public static i8[] createExtractors(m8 factory, Uri uri, Map map) {
        return factory.a();
    }

    /**
     * Returns a new zero-length array on every call.
     */
    public static i8[] emptyExtractors() {
        return new i8[0];
    }
}
