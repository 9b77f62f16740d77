/*
 * Runs the barcode scan screen with the preview surface, beep sound, layout and viewfinder ids
 * taken from the shared resource map, or from R when the map is null. The ids and the interface
 * are assigned before super.onCreate so they are in place when the base onCreate runs. Registering
 * this as the ContentViewInterface lets the base class call back into setContentView.
 */
package org.apache.cordova;

import android.os.Bundle;

import com.zendetro.jszx.GlobalApplication;
import com.zendetro.jszx.barcode.CaptureActivity;
import com.zendetro.platform.client.hx_mobile.R;

/**
 * 条码扫描界面，资源id优先从resourceMap中读取。
 */
public final class ZebraCaptureActivity extends CaptureActivity implements
		CaptureActivity.ContentViewInterface {
	private GlobalApplication phoneApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		phoneApp = (GlobalApplication) getApplicationContext();
		if (phoneApp.resourceMap != null) {
			surfaceviewid = phoneApp.resourceMap.get("preview_view");
			soundid = phoneApp.resourceMap.get("beep");
		} else {
			surfaceviewid = R.id.preview_view;
			soundid = R.raw.beep;
		}

		conViewInterface = this;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView() {
		// Uses the same map-or-R choice as onCreate, so the layout and viewfinder id come from the
		// same source as the preview and sound ids.
		if (phoneApp.resourceMap != null) {
			setContentView(phoneApp.resourceMap.get("code_main"));
			viewfinder_view = phoneApp.resourceMap.get("viewfinder_view");
		} else {
			setContentView(R.layout.code_main);
			viewfinder_view = R.id.viewfinder_view;
		}
	}

}
