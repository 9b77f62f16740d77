package org.apache.cordova.api;

import com.phonegap.api.PhonegapActivity;

import org.json.JSONArray;

/**
 * Stand-in for Cordova 2's Plugin: the base of the plug-ins that the page reaches through
 * PluginManager. ctx and cordova are the activity that created the plug-in.
 */
public abstract class Plugin {
	public PhonegapActivity ctx;
	public PhonegapActivity cordova;

	public void setContext(PhonegapActivity ctx) {
		this.ctx = ctx;
		this.cordova = ctx;
	}

	public abstract PluginResult execute(String action, JSONArray args, String callbackId);

	/** True when execute runs on the calling thread and its result is the call's return value. */
	public boolean isSynch(String action) {
		return false;
	}

	public void onDestroy() {
	}
}
