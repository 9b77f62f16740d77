/*
 * Draws the scan viewfinder with five colors, resolved through getResources().getColor from ids in
 * the shared resource map, or from R ids when the map is null. The colors are set in the
 * constructor after super, so they are in place before the view is drawn.
 */
package org.apache.cordova;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.zendetro.jszx.GlobalApplication;
import com.zendetro.jszx.barcode.view.ViewfinderView;
import com.zendetro.platform.client.hx_mobile.R;

/**
 * 扫描取景框，颜色优先从resourceMap中读取。
 */
public class ZebraScanViewer extends ViewfinderView {
	private GlobalApplication phoneApp;

	public ZebraScanViewer(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The application context is cast to GlobalApplication, so the view must be created inside
		// that application.
		this.phoneApp = (GlobalApplication) context.getApplicationContext();

		if (this.phoneApp.resourceMap != null) {
			// Each map entry holds a color resource id, not a color value, so it must still be
			// resolved through Resources.
			Resources resources = getResources();
			maskColor = resources.getColor(this.phoneApp.resourceMap
					.get("viewfinder_mask"));
			resultColor = resources.getColor(this.phoneApp.resourceMap
					.get("result_view"));
			frameColor = resources.getColor(this.phoneApp.resourceMap
					.get("viewfinder_frame"));
			laserColor = resources.getColor(this.phoneApp.resourceMap
					.get("viewfinder_laser"));
			resultPointColor = resources.getColor(this.phoneApp.resourceMap
					.get("possible_result_points"));
		} else {
			Resources resources = getResources();
			maskColor = resources.getColor(R.color.viewfinder_mask);
			resultColor = resources.getColor(R.color.result_view);
			frameColor = resources.getColor(R.color.viewfinder_frame);
			laserColor = resources.getColor(R.color.viewfinder_laser);
			resultPointColor = resources
					.getColor(R.color.possible_result_points);
		}
	}
}
