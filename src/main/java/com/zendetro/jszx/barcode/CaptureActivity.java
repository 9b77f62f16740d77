/*
 * Ties the camera's lifetime to both the activity and its preview surface. The camera opens only
 * once a surface holder is known, from surfaceCreated or a later onResume, and onPause releases
 * it. openCamera fixes the preview size and the crop rectangle once per opening. Every preview
 * frame is cropped to that rectangle and handed to one shared reader, whose point reports are
 * turned into fractions of the crop so the viewfinder can scale them to its own size. The first
 * successful decode detaches the frame callback so a second result is never delivered.
 */
package com.zendetro.jszx.barcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;
import com.zendetro.jszx.barcode.view.ViewfinderView;

import java.util.EnumMap;
import java.util.Map;

/**
 * 条码扫描界面. A subclass sets surfaceviewid, soundid and conViewInterface before onCreate;
 * conViewInterface.setContentView() sets the layout and viewfinder_view. The camera preview
 * shows on the SurfaceView surfaceviewid and its frames are decoded inside the viewfinder's
 * frame; a decoded code beeps, shows on the viewfinder and ends the screen with RESULT_OK and
 * its text in the extra SCAN_RESULT.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	/**
	 * Called once, at the start of onCreate; a null conViewInterface there throws before any view
	 * exists.
	 */
	public interface ContentViewInterface {
		void setContentView();
	}

	public static final String SCAN_RESULT = "SCAN_RESULT";

	protected int surfaceviewid;
	protected int soundid;
	protected int viewfinder_view;
	protected ContentViewInterface conViewInterface;

	/**
	 * Package-visible and non-null only between a successful openCamera and onPause; ScannerTest
	 * reads it directly.
	 */
	Camera camera;
	/**
	 * Non-null only between surfaceCreated and surfaceDestroyed; onResume uses it to tell whether
	 * the camera can be opened yet.
	 */
	private SurfaceHolder surfaceHolder;
	/**
	 * Read in onPreviewFrame for the row width of each frame, so it must match the size the camera
	 * delivers.
	 */
	private Camera.Size previewSize;
	/** The viewfinder's frame in preview coordinates. */
	private Rect frame;
	private ViewfinderView viewfinderView;
	/**
	 * Package-visible so ScannerTest can check that the beep played; released in onDestroy.
	 */
	SoundPool soundPool;
	private int beep;
	/**
	 * One reader for every frame; the hints set in onCreate stay in force because decodeWithState
	 * reuses them.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		conViewInterface.setContentView();
		viewfinderView = findViewById(viewfinder_view);
		((SurfaceView) findViewById(surfaceviewid)).getHolder().addCallback(this);

		// One stream is enough, since only the beep ever plays.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		// The returned id is what onPreviewFrame plays; loading goes on in the background.
		beep = soundPool.load(this, soundid, 1);

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(
				DecodeHintType.class);
		// Reader points are in crop pixels, and dividing by the frame size gives fractions: x 180
		// in a 360-wide frame becomes 0.5, which the viewfinder multiplies by its own frame width.
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointCallback() {
			public void foundPossibleResultPoint(ResultPoint point) {
				viewfinderView.addPossibleResultPoint(new ResultPoint(point.getX()
						/ frame.width(), point.getY() / frame.height()));
			}
		});
		reader.setHints(hints);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On the first resume the surface does not exist yet, so opening waits for surfaceCreated;
		// after a pause with the surface still alive, this reopens the camera.
		if (surfaceHolder != null) {
			openCamera();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is detached first so no frame arrives for a camera that is being
			// released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		soundPool.release();
		super.onDestroy();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		// Keeps a second open from happening when onResume has already opened the camera.
		if (camera == null) {
			openCamera();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera is not stopped here; onPause does that.
		surfaceHolder = null;
	}

	private void openCamera() {
		try {
			// On a device without a back camera open returns null, the next call then throws into
			// the catch, and the screen ends as well.
			camera = Camera.open();
			camera.setPreviewDisplay(surfaceHolder);
		} catch (Exception e) {
			Log.e("CaptureActivity", "camera", e);
			// finish without setResult leaves the caller with RESULT_CANCELED.
			finish();
			return;
		}
		previewSize = camera.getParameters().getPreviewSize();
		// Both the crop and the decoder work in preview pixels: a 640x480 preview gives a
		// 360-pixel square at left 140, top 60.
		frame = ViewfinderView.getFramingRect(previewSize.width, previewSize.height);
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		Result result;
		try {
			// Only the luminance plane is read, the first width*height bytes of the frame, cropped
			// to the frame rectangle.
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
							frame.left, frame.top, frame.width(), frame.height(), false))));
		} catch (ReaderException e) {
			// Nothing was found in this frame; the camera goes on calling for the next one.
			return;
		} finally {
			// Runs on both success and failure, so no decoder state carries over into the next
			// frame.
			reader.reset();
		}
		// Detaching before anything else keeps later frames from decoding and finishing the screen
		// again.
		camera.setPreviewCallback(null);
		soundPool.play(beep, 1f, 1f, 0, 0, 1f);
		viewfinderView.drawResult();
		setResult(RESULT_OK, new Intent().putExtra(SCAN_RESULT, result.getText()));
		finish();
	}
}
