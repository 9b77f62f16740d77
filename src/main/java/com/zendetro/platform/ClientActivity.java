/*
 * Hosts the web app in a Cordova DroidGap activity. On creation it checks that the SIM operator
 * query returned something and that an active network is available; with no usable network it
 * shows a toast and ends the process, otherwise it loads a remote login page. It then fills the
 * application's shared resourceMap with string keys mapped to generated resource ids, so other
 * code can look resources up by name. The back key needs two presses within 2000 ms to quit.
 */
package com.zendetro.platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.zendetro.jszx.GlobalApplication;
import com.zendetro.platform.client.hx_mobile.R;

import java.util.HashMap;

import org.apache.cordova.DroidGap;

public class ClientActivity extends DroidGap {
	/**
	 * Time of the last back press that showed the hint; starting at 0 makes the first press always
	 * show it.
	 */
	private long exitTime = 0;

	/** 重写 onKeyDown 事件 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Example: a press at 10000 ms shows the hint and stores 10000; a press at 11500 ms
			// gives 1500, which is not over 2000, so the app quits; a press at 12500 ms instead
			// shows the hint again and restarts the window.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			// Returning true consumes the back event, so DroidGap's own back handling never runs
			// for it.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		String operatorString = telephonyManager.getSimOperator();
		// An empty operator string still passes this check; only null skips the network check and
		// the resource map.
		if (operatorString != null)
		 {
			 ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

			 //网络连接类
			 NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			 if ((info == null) || (!info.isAvailable())) {
				 Toast.makeText(getApplicationContext(), "请检查您的网络！", Toast.LENGTH_SHORT).show();
				 finish();
				 System.exit(0);
			 } else {
				 super.loadUrl("http://hotline.example/portal/sysuser.do?action=toMobileLogin", 4500);
			 }

			 // Reached only on the branch that loaded the page, because System.exit does not
			 // return.
			 initResourceMap();
		 }
	}

	/**
	 * Creates the map on first use and then puts fixed entries, so a later onCreate rewrites the
	 * same keys with the same ids. The values come from different resource types (id, raw, layout,
	 * color, string, drawable), so a caller must know which type each key holds.
	 */
	private void initResourceMap() {
		GlobalApplication phoneApp = (GlobalApplication) this.getApplication();
		if (phoneApp.resourceMap == null) {
			phoneApp.resourceMap = new HashMap<String, Integer>();
		}

		phoneApp.resourceMap.put("preview_view", R.id.preview_view);
		phoneApp.resourceMap.put("beep", R.raw.beep);
		phoneApp.resourceMap.put("code_main", R.layout.code_main);
		phoneApp.resourceMap.put("viewfinder_view", R.id.viewfinder_view);
		phoneApp.resourceMap.put("viewfinder_mask", R.color.viewfinder_mask);
		phoneApp.resourceMap.put("result_view", R.color.result_view);
		phoneApp.resourceMap.put("viewfinder_frame", R.color.viewfinder_frame);
		phoneApp.resourceMap.put("viewfinder_laser", R.color.viewfinder_laser);
		phoneApp.resourceMap.put("possible_result_points", R.color.possible_result_points);
		phoneApp.resourceMap.put("exit_dlg_title", R.string.exit_dlg_title);
		phoneApp.resourceMap.put("exit_dlg_message", R.string.exit_dlg_message);
		phoneApp.resourceMap.put("exit_dlg_ok_btn", R.string.exit_dlg_ok_btn);
		phoneApp.resourceMap.put("exit_dlg_cancel_btn", R.string.exit_dlg_cancel_btn);
		phoneApp.resourceMap.put("webpage", R.layout.webpage);
		// Keys do not always match resource names, for example this key maps to the id named btn.
		phoneApp.resourceMap.put("webpage_btn", R.id.btn);
		phoneApp.resourceMap.put("webpage_webview", R.id.appView);
		phoneApp.resourceMap.put("webpage_title", R.id.title);

		phoneApp.resourceMap.put("small_image_layout", R.layout.small_image);
		phoneApp.resourceMap.put("pre_btn", R.id.pre_btn);
		phoneApp.resourceMap.put("next_btn", R.id.next_btn);
		phoneApp.resourceMap.put("refresh_btn", R.id.refresh_btn);
		phoneApp.resourceMap.put("zoom_btn", R.id.zoom_btn);
		phoneApp.resourceMap.put("narrow_btn", R.id.narrow_btn);
		phoneApp.resourceMap.put("webpage_pb", R.id.webpage_pb);
		phoneApp.resourceMap.put("toollayout", R.id.toollayout);
		phoneApp.resourceMap.put("headerlayout", R.id.headerlayout);
		phoneApp.resourceMap.put("app_icon", R.drawable.ic_launcher);
	}
}
