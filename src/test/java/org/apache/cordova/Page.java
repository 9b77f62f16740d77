package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.apache.cordova.api.PluginManager;
import org.json.JSONObject;

/** Calls a plug-in as the page does, through the bridge that DroidGap gives the page. */
public final class Page {
	private static int calls;

	private static String exec(DroidGap gap, String service, String action, String args) {
		String callbackId = service + ++calls;
		((PluginManager) shadowOf(gap.appView).getJavascriptInterface("_cordovaNative")).exec(
				service, action, callbackId, args);
		return callbackId;
	}

	/** Waits, up to a minute, for the result that the plug-in hands to the page's callback. */
	public static JSONObject call(DroidGap gap, String service, String action, String args)
			throws Exception {
		String callbackId = "'" + exec(gap, service, action, args) + "'";
		for (int i = 0; i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String js = shadowOf(gap.appView).getLastEvaluatedJavascript();
			if (js != null && js.contains(callbackId)) {
				return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no result for " + action);
	}

	/** Waits, up to a minute, for the activity that the plug-in starts, and gives its intent. */
	public static Intent send(DroidGap gap, String service, String action, String args)
			throws Exception {
		String callbackId = "'" + exec(gap, service, action, args) + "'";
		for (int i = 0; i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String js = shadowOf(gap.appView).getLastEvaluatedJavascript();
			if (js != null && js.contains(callbackId)) {
				throw new AssertionError(js);
			}
			Intent intent = shadowOf(gap).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("nothing started by " + action);
	}
}
