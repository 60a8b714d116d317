/*
 * Builds keys by joining a fixed prefix and an underscore to a key made only of letters and
 * digits.
 */
package com.mibevia.beep;

import java.util.regex.Pattern;

/**
 * Prefixed key generation, general pattern, [prefix + original key].
 */
public final class PrefixedKeyGenerator implements KeyGenerator {

    public static final Pattern KEY_PATTERN = Pattern.compile("^[\\p{L}\\p{N}]+$");
    public final String prefix;

    public PrefixedKeyGenerator(String prefix) {
        this.prefix = prefix + "_";
    }

    @Override
    public String keyFor(Object originalKey) {
        String originalKeyString = originalKey.toString();
        if (!KEY_PATTERN.matcher(originalKeyString).matches()) {
            throw new IllegalArgumentException("Invalid key: " + originalKeyString);
        }
        return prefix + originalKey;
    }
}
