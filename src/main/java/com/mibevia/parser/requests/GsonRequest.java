/*
 * Builds and sends one JSON HTTP request through the shared OkHttp client and turns the response
 * body into an object of a given class with Gson. Callers start from build(type), chain setters
 * for URL, method, query parameters, headers, body and callbacks, then call execute. The call runs
 * asynchronously, and each outcome is posted to the app handler for the success or the error
 * callback. Network failures, status 300 and above, exceptions while reading or parsing, and a
 * missing body all end in the error callback.
 */
package com.mibevia.parser.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibevia.beep.ServiceLocator;
import com.mibevia.beep.App;
import com.mibevia.beep.Logger;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

@SuppressWarnings("unused")
public class GsonRequest<T> {

	/**
	 * Atomic so that concurrent constructions never share an id; ids start at 1 and only label log
	 * lines.
	 */
	private static final AtomicInteger globalId = new AtomicInteger(1);

	public static final MediaType JSON
			= MediaType.parse("application/json; charset=utf-8");

	private Method method = Method.GET;

	private String url;
	private OkHttpModel okHttpModel;
	private Class<T> type;

	@Nullable
	private Serializable data;

	private Logger logger;
	private int id;
	private Map<String, String> queryParameters;
	/**
	 * Headers collect here as they are added; execute later sets the method and URL on this same
	 * builder.
	 */
	private Request.Builder builder;

	@Nullable
	private ErrorCallback errorCallback;

	@Nullable
	private SuccessCallback<T> successCallback;

	/**
	 * Instances come from build(type), which also sets the class used for parsing.
	 */
	protected GsonRequest() {
		logger = Logger.create("gsonRequest");
		id = globalId.getAndIncrement();
		okHttpModel = ServiceLocator.get(OkHttpModel.class);
		builder = new Request.Builder();
	}

	public GsonRequest<T> setMethod(Method method) {
		this.method = method;
		return this;
	}

	public GsonRequest<T> setBodyObject(Serializable data) {
		this.data = data;
		return this;
	}

	public static <T> GsonRequest<T> build(Class<T> type) {
		return new GsonRequest<T>().setType(type);
	}


	@SuppressWarnings("unused")
	public void execute() {

		String url = buildUrl();

		switch (method) {
			case POST:
				logger.log("Sending", id, method, url, data);
				// The body object is serialized with Gson; with no body set, the sent JSON is the
				// literal null.
				builder.post(RequestBody.create(JSON, new Gson().toJson(data)));
				break;
			case GET:
				logger.log("Sending", id, method, url);
				builder.get();
				break;
		}
		builder.url(url);

		// The callbacks below run on the OkHttp dispatcher thread. Results reach the user
		// callbacks only through App.getHandler().post.
		okHttpModel.getClient().newCall(builder.build()).enqueue(new Callback() {

			@Override
			public void onFailure(@NonNull final Call call, @NonNull final IOException e) {
				sendError(e);
			}

			@Override
			public void onResponse(@NonNull final Call call, @NonNull final Response response) throws IOException {
				// Any throwable from reading or parsing goes to the error callback instead of
				// escaping the dispatcher thread, and the finally closes the response in every
				// case.
				try {
					handleResponse(response, url);
				} catch (Throwable throwable) {
					throwable.printStackTrace();
					sendError(throwable);
				} finally {
					try {
						response.close();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}
		});

	}

	private void handleResponse(@NonNull Response response, String url) throws IOException {
		final ResponseBody body = response.body();
		// The body is read fully before the status check so that error responses can be logged
		// with their text.
		String response2 = body != null ? body.string() : null;
		// Example: a 404 logs the code and body, then reports an error with a null throwable.
		if (response.code() >= 300) {
			logger.log("Getting data", id, method, url, "Response code", response.code(), response2);
			sendError(null);
		} else if (type.equals(EmptyObject.class)) {
			logger.log("Getting data", id, method, url);
			sendSuccessCallback(null);
		} else if (response2 != null) {
			logger.log("Getting data", id, method, this.url, response2);
			sendSuccessCallback(new Gson().fromJson(response2, type));
		} else {
			sendError(new Error("No body"));
		}
	}

	private void sendError(Throwable throwable) {
		// The null check runs inside the posted task, so an error callback set after execute but
		// before delivery is still used.
		App.getHandler().post(() -> {
			if (errorCallback != null) {
				errorCallback.onError(throwable);
			}
		});
	}

	private void sendSuccessCallback(T object) {
		// Unlike sendError, the check happens before posting, so with no success callback nothing
		// is posted.
		if (successCallback != null) {
			App.getHandler().post(() -> successCallback.onSuccess(object));
		}
	}

	private String buildUrl() {
		String url;
		if (queryParameters == null) {
			url = this.url;
		} else {
			StringBuilder urlBuilder = new StringBuilder(this.url);
			boolean first = true;
			// Example: URL "a" with q mapped to "x y" gives "a?q=x+y"; values are encoded, keys
			// are not, and order follows the map's iteration, which for a HashMap is unspecified.
			for (String key : queryParameters.keySet()) {
				if (first) {
					first = false;
					urlBuilder.append("?");
				} else {
					urlBuilder.append("&");
				}
				String value = queryParameters.get(key);

				try {
					urlBuilder.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			url = urlBuilder.toString();
		}
		return url;
	}

	private GsonRequest<T> setType(Class<T> type) {
		this.type = type;
		return this;
	}

	public GsonRequest<T> setUrl(String url) {
		this.url = url;
		return this;
	}

	/**
	 * Replaces any earlier map, dropping parameters already added; later addQueryParameter calls
	 * then put into the caller's map.
	 */
	public GsonRequest<T> setQueryParameters(Map<String, String> queryMap) {
		this.queryParameters = queryMap;
		return this;
	}

	public GsonRequest<T> addQueryParameter(@NonNull String key, @Nullable Object value) {
		if (queryParameters == null) {
			queryParameters = new HashMap<>();
		}
		// A null value becomes an empty string, giving "key=" in the URL.
		queryParameters.put(key, value != null ? value.toString() : "");
		return this;
	}

	public GsonRequest<T> addHeader(@NonNull String key, @Nullable Object value) {
		// Repeated keys add extra header lines rather than replacing earlier ones.
		builder.addHeader(key, value != null ? value.toString() : "");
		return this;
	}

	@SuppressWarnings({"unused"})
	public GsonRequest<T> setSuccessCallback(@Nullable final SuccessCallback<T> onSuccess) {
		successCallback = onSuccess;
		return this;
	}

	@SuppressWarnings({"unused"})
	public GsonRequest<T> setErrorCallback(@Nullable final ErrorCallback onError) {
		errorCallback = onError;
		return this;
	}

	public interface ErrorCallback {
		void onError(Throwable throwable);
	}

	public interface SuccessCallback<T> {
		void onSuccess(T object);
	}

	/**
	 * Only these two verbs are handled in execute; GET is the default.
	 */
	public enum Method {
		POST,
		GET
	}
}
