/*
 * Contract for any type that can hand out an Iterator over T.
 */
package com.mibevia.beep;

import java.util.Iterator;

public interface Traversable<T> {

    public Iterator<T> iterator() ;

}
