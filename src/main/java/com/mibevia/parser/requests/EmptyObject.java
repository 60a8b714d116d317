/*
 * Marker type: requests built with it skip body parsing and succeed with null.
 */
package com.mibevia.parser.requests;

import java.io.Serializable;

public class EmptyObject implements Serializable {
}
