package org.apache.cordova;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.phonegap.api.PhonegapActivity;

import java.io.File;

import org.apache.cordova.api.PluginManager;

/**
 * Stand-in for Cordova 2's DroidGap, the host of the web app: a WebView filling the window,
 * the page's bridge to the plug-ins (PluginManager) and the splash screen.
 */
public class DroidGap extends PhonegapActivity {
	public WebView appView;
	private FrameLayout root;
	private PluginManager pluginManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appView = new WebView(this);
		appView.getSettings().setJavaScriptEnabled(true);
		pluginManager = new PluginManager(this);
		appView.addJavascriptInterface(pluginManager, "_cordovaNative");
		root = new FrameLayout(this);
		root.addView(appView);
		setContentView(root);
	}

	/** Keeps an integer property of the activity, such as "splashscreen". */
	public void setIntegerProperty(String name, int value) {
		getIntent().putExtra(name, value);
	}

	/** Loads url; the "splashscreen" drawable, "splashscreen_center" on it, covers it for time ms. */
	public void loadUrl(String url, int time) {
		loadUrl(url, time, null, null);
	}

	/** As loadUrl(url, time), with the image files at image and centerImage where they exist. */
	public void loadUrl(String url, int time, String image, String centerImage) {
		appView.loadUrl(url);
		int splash = getIntent().getIntExtra("splashscreen", 0);
		if (splash == 0) {
			return;
		}
		// The splash is an ImageView laid over the WebView here, where Cordova 2 shows it in a
		// full-screen Dialog.
		final ImageView splashView = new ImageView(this);
		splashView.setBackground(drawable(image, splash));
		splashView.setImageDrawable(drawable(centerImage,
				getIntent().getIntExtra("splashscreen_center", 0)));
		splashView.setScaleType(ImageView.ScaleType.CENTER);
		root.addView(splashView, new FrameLayout.LayoutParams(-1, -1));
		splashView.postDelayed(new Runnable() {
			public void run() {
				root.removeView(splashView);
			}
		}, time);
	}

	private Drawable drawable(String path, int id) {
		if (path != null && new File(path).exists()) {
			return Drawable.createFromPath(path);
		}
		return id == 0 ? null : getResources().getDrawable(id);
	}

	/** Runs js in the page. */
	public void sendJavascript(final String js) {
		// js is evaluated at once on the UI thread, whereas Cordova 2 queues it for its bridge to
		// pass to the page.
		runOnUiThread(new Runnable() {
			public void run() {
				appView.evaluateJavascript(js, null);
			}
		});
	}

	@Override
	public void onDestroy() {
		pluginManager.onDestroy();
		super.onDestroy();
	}
}
