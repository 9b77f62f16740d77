package org.apache.cordova.api;

import android.content.res.XmlResourceParser;
import android.webkit.JavascriptInterface;

import java.util.HashMap;

import org.apache.cordova.DroidGap;
import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for Cordova 2's bridge: the page calls exec as the JavaScript interface
 * "_cordovaNative". Plug-ins are listed in res/xml/config.xml as
 * &lt;plugin name="service" value="class"/&gt; and are created once per activity.
 */
public class PluginManager {
	private final DroidGap ctx;
	private final HashMap<String, Plugin> plugins = new HashMap<String, Plugin>();

	public PluginManager(DroidGap ctx) {
		this.ctx = ctx;
	}

	/**
	 * Runs action of service. A synchronous action answers with its result's JSON; any other
	 * runs on its own thread, hands its result to the page's callbackId unless it is NO_RESULT,
	 * and answers NO_RESULT.
	 */
	@JavascriptInterface
	public String exec(String service, final String action, final String callbackId,
			String arguments) {
		final Plugin plugin = getPlugin(service);
		// An unknown service answers ERROR here, where Cordova 2 answers
		// CLASS_NOT_FOUND_EXCEPTION.
		if (plugin == null) {
			return new PluginResult(PluginResult.Status.ERROR, "no plugin " + service)
					.getJSONString();
		}
		final JSONArray args;
		try {
			args = new JSONArray(arguments);
		} catch (JSONException e) {
			return new PluginResult(PluginResult.Status.JSON_EXCEPTION).getJSONString();
		}
		if (plugin.isSynch(action)) {
			return plugin.execute(action, args, callbackId).getJSONString();
		}
		new Thread(new Runnable() {
			public void run() {
				PluginResult result = plugin.execute(action, args, callbackId);
				if (result.getStatus() != PluginResult.Status.NO_RESULT) {
					ctx.sendJavascript(result.toCallbackString(callbackId));
				}
			}
		}).start();
		return new PluginResult(PluginResult.Status.NO_RESULT).getJSONString();
	}

	private synchronized Plugin getPlugin(String service) {
		Plugin plugin = plugins.get(service);
		if (plugin == null) {
			String className = findClassName(service);
			if (className == null) {
				return null;
			}
			try {
				plugin = (Plugin) Class.forName(className).newInstance();
			} catch (Exception e) {
				throw new IllegalStateException(className, e);
			}
			plugin.setContext(ctx);
			plugins.put(service, plugin);
		}
		return plugin;
	}

	/**
	 * config.xml is parsed again for each service not yet created; Cordova 2 parses it once when
	 * the manager starts.
	 */
	private String findClassName(String service) {
		int id = ctx.getResources().getIdentifier("config", "xml", ctx.getPackageName());
		XmlResourceParser xml = ctx.getResources().getXml(id);
		try {
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml
					.next()) {
				if (event == XmlPullParser.START_TAG && "plugin".equals(xml.getName())
						&& service.equals(xml.getAttributeValue(null, "name"))) {
					return xml.getAttributeValue(null, "value");
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("res/xml/config.xml", e);
		} finally {
			xml.close();
		}
		return null;
	}

	public synchronized void onDestroy() {
		for (Plugin plugin : plugins.values()) {
			plugin.onDestroy();
		}
	}
}
