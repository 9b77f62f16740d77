/*
 * Starts the app: it shows the launcher icon as the splash, fills the shared resource map held by
 * the application object, then loads the bundled index.html into the web view. The map lets the
 * scan screen and scan viewer look up layout, view, sound, color and string ids by string key, and
 * they fall back to R ids when the map is null. super.onCreate runs first so the base activity is
 * initialised before its properties are set.
 */
package org.apache.cordova;

import android.os.Bundle;

import com.zendetro.jszx.GlobalApplication;
import com.zendetro.platform.client.hx_mobile.R;

import java.util.HashMap;

public class StandAlone extends DroidGap {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 启动画面使用应用图标
		super.setIntegerProperty("splashscreen", R.drawable.ic_launcher);
		initResourceMap();
		super.setIntegerProperty("splashscreen_center", R.drawable.ic_launcher);
		super.loadUrl("file:///android_asset/www/index.html", 20000,
				"/sdcard/1.jpg", "/sdcard/2.png");
	}

	private void initResourceMap() {
		// The map is created only once and reused; put overwrites existing keys, so running this
		// again on activity recreation leaves the same entries.
		GlobalApplication phoneApp = (GlobalApplication) getApplication();
		if (phoneApp.resourceMap == null) {
			// ZebraCaptureActivity reads "preview_view", "beep", "code_main" and
			// "viewfinder_view". ZebraScanViewer reads the five color keys, which hold R.color ids
			// that it resolves through getColor.
			phoneApp.resourceMap = new HashMap<String, Integer>();
		}

		// 来自条码扫描页面的图形
		// 摄像头预览控件
		phoneApp.resourceMap.put("preview_view", R.id.preview_view);

		// 扫描响应的声音
		phoneApp.resourceMap.put("beep", R.raw.beep);

		// 扫描窗口
		phoneApp.resourceMap.put("code_main", R.layout.code_main);

		// 扫描控件
		phoneApp.resourceMap.put("viewfinder_view", R.id.viewfinder_view);

		// 扫描控件背景色：阴影效果
		phoneApp.resourceMap.put("viewfinder_mask", R.color.viewfinder_mask);

		// 结果显示时的背景色
		phoneApp.resourceMap.put("result_view", R.color.result_view);

		// 扫描控件矩形线条颜色
		phoneApp.resourceMap.put("viewfinder_frame", R.color.viewfinder_frame);

		// 扫描效果线条颜色
		phoneApp.resourceMap.put("viewfinder_laser", R.color.viewfinder_laser);

		// 轮廓点颜色
		phoneApp.resourceMap.put("possible_result_points",
				R.color.possible_result_points);

		// 退出提示框
		phoneApp.resourceMap.put("exit_dlg_title", R.string.exit_dlg_title);
		// Together with the title and button keys, these are string resource ids, not the text
		// itself.
		phoneApp.resourceMap.put("exit_dlg_message", R.string.exit_dlg_message);
		phoneApp.resourceMap.put("exit_dlg_ok_btn", R.string.exit_dlg_ok_btn);
		phoneApp.resourceMap.put("exit_dlg_cancel_btn",
				R.string.exit_dlg_cancel_btn);

		// 来自嵌入的网页
		// 网页窗口
		phoneApp.resourceMap.put("webpage", R.layout.webpage);

		// 关闭标签
		phoneApp.resourceMap.put("webpage_btn", R.id.btn);

		// 显示网页的webview
		phoneApp.resourceMap.put("webpage_webview", R.id.appView);

		// 显示网页标题的标签
		phoneApp.resourceMap.put("webpage_title", R.id.title);

		// 显示图片页面
		phoneApp.resourceMap.put("small_image_layout", R.layout.small_image);

		// 图片页面的按钮
		phoneApp.resourceMap.put("pre_btn", R.id.pre_btn);
		// Each button key maps to a view id inside the small image layout registered just above.
		phoneApp.resourceMap.put("next_btn", R.id.next_btn);
		phoneApp.resourceMap.put("refresh_btn", R.id.refresh_btn);
		phoneApp.resourceMap.put("zoom_btn", R.id.zoom_btn);
		phoneApp.resourceMap.put("narrow_btn", R.id.narrow_btn);

		// 主框架的布局
		phoneApp.resourceMap.put("webpage_pb", R.id.webpage_pb);

		// 控件工具栏
		phoneApp.resourceMap.put("toollayout", R.id.toollayout);

		// 标题栏
		phoneApp.resourceMap.put("headerlayout", R.id.headerlayout);

		// 桌面应用图标
		phoneApp.resourceMap.put("app_icon", R.drawable.ic_launcher);
	}

}
