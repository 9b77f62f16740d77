/*
 * Invokes a plug-in's exec through the object the WebView holds as "_cordovaNative" under
 * Robolectric, then idles the main looper and polls until either the last evaluated script names
 * the call's callback id or the activity starts another activity. call casts that answer to a JSON
 * result, while send requires an intent and throws an AssertionError otherwise.
 */
package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.apache.cordova.api.PluginManager;
import org.json.JSONObject;

/** Calls a plug-in as the page does, through the bridge that DroidGap gives the page. */
public final class Page {
	private static int calls;

	/**
	 * Calls service.action(args) and waits, up to a minute, for what the plug-in answers: the
	 * result that it hands to the page's callback, as JSON, or the intent of an activity that
	 * it starts.
	 */
	private static Object answer(DroidGap gap, String service, String action, String args)
			throws Exception {
		// Builds a distinct id per call, e.g. the third call in the run, to service "Share", gives
		// "Share3".
		String callbackId = service + ++calls;
		((PluginManager) shadowOf(gap.appView).getJavascriptInterface("_cordovaNative")).exec(
				service, action, callbackId, args);
		// 3000 rounds with a 20 ms sleep make the one-minute limit; each round first runs pending
		// main-looper tasks so posted scripts reach the WebView.
		for (int i = 0; i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String js = shadowOf(gap.appView).getLastEvaluatedJavascript();
			// Matching the quoted id keeps a wait for "Share1" from accepting a script meant for
			// "Share12".
			if (js != null && js.contains("'" + callbackId + "'")) {
				return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
			}
			Intent started = shadowOf(gap).getNextStartedActivity();
			if (started != null) {
				return started;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no answer to " + action);
	}

	/** The result that the plug-in hands to the page's callback. */
	public static JSONObject call(DroidGap gap, String service, String action, String args)
			throws Exception {
		return (JSONObject) answer(gap, service, action, args);
	}

	/** The intent of the activity that the plug-in starts. */
	public static Intent send(DroidGap gap, String service, String action, String args)
			throws Exception {
		Object answer = answer(gap, service, action, args);
		if (!(answer instanceof Intent)) {
			throw new AssertionError(answer);
		}
		return (Intent) answer;
	}
}
