/*
 * Checks the scanner screen under Robolectric, first the viewer's mask colour with and without the
 * shared resource map. Then it follows a full decode: a fake surface opens the camera, a blank
 * frame is ignored, and a frame carrying a drawn QR code finishes the activity with its text and a
 * beep. Frames are built by hand in NV21 layout, writing only luminance bytes inside the same
 * centred square that the scanner crops.
 */
package com.zendetro.jszx.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zendetro.jszx.GlobalApplication;
import com.zendetro.platform.client.hx_mobile.R;

import java.util.Arrays;

import org.apache.cordova.StandAlone;
import org.apache.cordova.ZebraCaptureActivity;
import org.apache.cordova.ZebraScanViewer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerTest {

	/** The colour that the scan viewer draws its mask in, read off its top left corner. */
	private static int maskColor(Activity activity) {
		View viewer = activity.findViewById(R.id.viewfinder_view);
		assertTrue(viewer instanceof ZebraScanViewer);
		Bitmap bitmap = Bitmap.createBitmap(viewer.getWidth(), viewer.getHeight(),
				Bitmap.Config.ARGB_8888);
		viewer.draw(new Canvas(bitmap));
		// Pixel (1,1) lies in the top mask band whenever the frame starts below row 1.
		return bitmap.getPixel(1, 1);
	}

	@Test
	public void opensFromRWithoutMapAndInTheMapsColoursAfterALauncher() {
		GlobalApplication app = (GlobalApplication) RuntimeEnvironment.getApplication();
		// No launcher has run yet in this method, so resourceMap is still null at this point.
		ZebraCaptureActivity fromR = Robolectric.setupActivity(ZebraCaptureActivity.class);
		assertTrue(fromR.findViewById(R.id.preview_view) instanceof SurfaceView);
		assertEquals(0x60000000, maskColor(fromR));

		// Starting the launcher fills resourceMap, which the next line then edits.
		Robolectric.setupActivity(StandAlone.class);
		// Points the mask key at the laser colour, so a viewer that reads the map draws its mask
		// in that colour instead.
		app.resourceMap.put("viewfinder_mask", R.color.viewfinder_laser);
		ZebraCaptureActivity fromMap = Robolectric.setupActivity(ZebraCaptureActivity.class);
		assertEquals(0xffff0000, maskColor(fromMap));
	}

	@Test
	public void decodesAQrCodeFrameBeepsAndReturnsItsText() throws Exception {
		ZebraCaptureActivity activity = Robolectric.setupActivity(ZebraCaptureActivity.class);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(
				(SurfaceView) activity.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		// Robolectric never creates the surface, so each registered callback is called by hand,
		// and surfaceCreated opens the camera.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		Camera camera = ((CaptureActivity) activity).camera;
		assertTrue(shadowOf(camera).isPreviewing());
		Camera.Size size = camera.getParameters().getPreviewSize();

		// An NV21 frame holds width*height luminance bytes followed by half as many chroma bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// All 0xff is an evenly white picture with nothing to decode, so the activity keeps
		// running.
		Arrays.fill(frame, (byte) 0xff);
		// A copy is passed so the same array can be drawn on and sent as the second frame.
		shadowOf(camera).invokePreviewCallback(frame.clone());
		assertFalse(activity.isFinishing());

		// The same side and offsets as ViewfinderView.getFramingRect, so the code fills exactly
		// the cropped square.
		int side = Math.min(size.width, size.height) * 3 / 4;
		// Encoding at side x side scales the code, quiet zone included, to fill the crop.
		BitMatrix code = new QRCodeWriter().encode("HX-2026", BarcodeFormat.QR_CODE, side, side);
		int left = (size.width - side) / 2;
		int top = (size.height - side) / 2;
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				if (code.get(x, y)) {
					// Dark modules become luminance 0 at row-major positions offset by the crop's
					// top and left; chroma bytes stay untouched.
					frame[(top + y) * size.width + left + x] = 0;
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("HX-2026", shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
		// R.raw.beep is the sound that the subclass registered through soundid.
		assertTrue(shadowOf(((CaptureActivity) activity).soundPool).wasResourcePlayed(R.raw.beep));
	}
}
