/*
 * Draws the scanning overlay in a redraw loop that it schedules itself. onDraw recomputes the same
 * square that getFramingRect gives the camera, shades around it, outlines it, steps a laser line
 * down it and plots the points queued since the last draw. Points arrive as fractions of the
 * frame, so they land in the same place whatever the view's size. After drawResult only a solid
 * fill is painted and no further redraw is scheduled.
 */
package com.zendetro.jszx.barcode.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描取景框: the mask around the scan frame, the frame, a moving laser line and the possible
 * result points that the decoder reports, in the colours that a subclass sets; all in the
 * result colour once a result is shown.
 */
public class ViewfinderView extends View {
	protected int maskColor;
	protected int resultColor;
	protected int frameColor;
	protected int laserColor;
	protected int resultPointColor;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>();
	/**
	 * Once true it stays true, and onDraw then stops scheduling redraws.
	 */
	private boolean resultShown;
	/**
	 * Counts draws; only its value modulo 20 picks the laser row.
	 */
	private int laserStep;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The scan frame in a width x height area: a centred square, 3/4 of the shorter side. */
	public static Rect getFramingRect(int width, int height) {
		// A 1080x1920 view gives side 810, left 135 and top 555.
		int side = Math.min(width, height) * 3 / 4;
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		return new Rect(left, top, left + side, top + side);
	}

	/** A point that the decoder found, as fractions of the frame's width and height. */
	public void addPossibleResultPoint(ResultPoint point) {
		// Points pile up until the next onDraw draws and clears them.
		possibleResultPoints.add(point);
	}

	public void drawResult() {
		resultShown = true;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (resultShown) {
			canvas.drawColor(resultColor);
			return;
		}
		int width = getWidth();
		int height = getHeight();
		Rect frame = getFramingRect(width, height);

		paint.setColor(maskColor);
		// Four bands cover everything outside the frame without overlap: top and bottom span the
		// full width, and the sides cover only the frame's height.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		paint.setColor(frameColor);
		// Each edge is a 2-pixel bar drawn inside the frame.
		canvas.drawRect(frame.left, frame.top, frame.right, frame.top + 2, paint);
		canvas.drawRect(frame.left, frame.top, frame.left + 2, frame.bottom, paint);
		canvas.drawRect(frame.right - 2, frame.top, frame.right, frame.bottom, paint);
		canvas.drawRect(frame.left, frame.bottom - 2, frame.right, frame.bottom, paint);

		paint.setColor(laserColor);
		// The line cycles through 20 evenly spaced rows strictly inside the frame: for an 810-high
		// frame, step 0 gives top + 38 and step 19 gives top + 771.
		int y = frame.top + (laserStep++ % 20 + 1) * frame.height() / 21;
		canvas.drawRect(frame.left + 2, y - 1, frame.right - 2, y + 2, paint);

		paint.setColor(resultPointColor);
		for (ResultPoint point : possibleResultPoints) {
			// Fractions are scaled back by this view's frame and drawn as circles of radius 6.
			canvas.drawCircle(frame.left + point.getX() * frame.width(),
					frame.top + point.getY() * frame.height(), 6, paint);
		}
		// Each point therefore shows for one draw only.
		possibleResultPoints.clear();

		// Only the frame area is invalidated, 80 ms later, so the laser and points animate at
		// about 12 frames a second while the mask outside is not redrawn.
		postInvalidateDelayed(80, frame.left, frame.top, frame.right, frame.bottom);
	}
}
