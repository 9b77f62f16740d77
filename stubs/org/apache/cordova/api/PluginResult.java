package org.apache.cordova.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for Cordova 2's PluginResult: a status and a message, as JSON for the page. */
public class PluginResult {

	public enum Status {
		NO_RESULT, OK, IO_EXCEPTION, JSON_EXCEPTION, ERROR
	}

	private final Status status;
	private final Object message;

	public PluginResult(Status status) {
		this(status, (Object) null);
	}

	public PluginResult(Status status, String message) {
		this(status, (Object) message);
	}

	public PluginResult(Status status, boolean message) {
		this(status, (Object) message);
	}

	public PluginResult(Status status, int message) {
		this(status, (Object) message);
	}

	private PluginResult(Status status, Object message) {
		this.status = status;
		this.message = message;
	}

	public Status getStatus() {
		return status;
	}

	public String getJSONString() {
		try {
			// Status goes out by name, without keepCallback; Cordova 2 writes its ordinal number
			// and keepCallback.
			return new JSONObject().put("status", status.name()).put("message", message).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The script that hands this result to the page's callback callbackId. */
	public String toCallbackString(String callbackId) {
		return (status == Status.OK ? "cordova.callbackSuccess('" : "cordova.callbackError('")
				+ callbackId + "'," + getJSONString() + ");";
	}
}
