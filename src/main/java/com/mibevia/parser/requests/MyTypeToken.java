/*
 * Public subclass of Gson's TypeToken, for capturing generic types.
 */
package com.mibevia.parser.requests;

import com.google.gson.reflect.TypeToken;

public class MyTypeToken<T> extends TypeToken<T> {
}
