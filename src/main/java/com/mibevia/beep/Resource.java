/*
 * Typed value holder that reports its class and size and can be recycled.
 */
package com.mibevia.beep;

public interface Resource<Z> {
    Class<Z> getResourceClass();

    Z get();

	int getSize();

    void recycle();
}
