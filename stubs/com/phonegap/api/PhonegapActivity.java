package com.phonegap.api;

import android.app.Activity;

/**
 * Stand-in for Cordova 2's PhonegapActivity (Cordova is not served by any registry): the
 * activity that plug-ins are given, handing itself out through getActivity().
 */
public abstract class PhonegapActivity extends Activity {

	public Activity getActivity() {
		return this;
	}
}
