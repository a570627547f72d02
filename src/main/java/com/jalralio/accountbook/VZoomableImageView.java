/*
 * Image view that fits its drawable when measured and then lets the user pinch-zoom and drag it
 * through a single transformation matrix. onMeasure computes the fitted size and resets zoom;
 * ScaleListener multiplies currentZoom and records how far the image overflows the view;
 * onTouchEvent feeds the scale detector, pans within that overflow and turns a nearly still touch
 * into a click. touchMode is shared between the two handlers and decides whether a move pans.
 */
package com.jalralio.accountbook;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class VZoomableImageView extends AppCompatImageView {
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private int touchMode = NONE;
	private Matrix imageMatrix = new Matrix();
	private PointF lastTouch = new PointF();
	private PointF startTouch = new PointF();
	private float minZoom = 0.5f;
	private float maxZoom = 4f;
	private float currentZoom = 1f;
	private ScaleGestureDetector scaleDetector;
	/**
	 * Holds the nine matrix entries; indexes 2 and 5 are the X and Y translation.
	 */
	private float[] matrixValues;
	private float scaledWidth;
	private float scaledHeight;
	private float offsetX;
	private float offsetY;
	/**
	 * How far the zoomed image exceeds the view on each axis; set only in onScale and used by
	 * onTouchEvent to clamp panning.
	 */
	private float overflowX;
	private float overflowY;

	public VZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	private void initialize(Context context) {
		// Made clickable because onTouchEvent consumes every event and reports taps itself through
		// performClick.
		super.setClickable(true);
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		matrixValues = new float[9];

		setImageMatrix(imageMatrix);
		// The MATRIX scale type makes the view draw with imageMatrix instead of fitting the image
		// itself.
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	private int getBmHeight() {
		Drawable d = getDrawable();
		if (d != null) {
			return d.getIntrinsicHeight();
		}
		return 0;
	}

	private int getBmWidth() {
		Drawable d = getDrawable();
		if (d != null) {
			return d.getIntrinsicWidth();
		}
		return 0;
	}

	@Override
	protected void onMeasure(int wSpec, int hSpec) {
		super.onMeasure(wSpec, hSpec);

		int bmHeight = getBmHeight();
		int bmWidth = getBmWidth();

		float width = getMeasuredWidth();
		float height = getMeasuredHeight();

		float scale;

		// Landscape views fit the whole image, while portrait views fit the width only. A
		// 2000x1000 view with a 500x1000 image gives min(1, 4) = 1 and offsets the image 750 px
		// from the left. A 1080x1920 view with a 540x1200 image gives a scale of 2, a size of
		// 1080x2400 and offsetY -480, so the image shifts up 240 px.
		if (width > height) {
			// scale to height, or to width if the image is wider than the view
			scale = Math.min(height / ((float) bmHeight), width / ((float) bmWidth));
		} else {
			// scale to width
			scale = width / ((float) bmWidth);
		}

		// setScale replaces the whole matrix and zoom returns to 1, so any re-measure drops the
		// user's zoom and pan. Without a drawable both sizes are 0, and the float division gives a
		// non-finite scale instead of throwing.
		imageMatrix.setScale(scale, scale);
		currentZoom = 1f;

		scaledWidth = ((float) bmWidth) * scale;
		scaledHeight = ((float) bmHeight) * scale;

		offsetY = height - scaledHeight;
		offsetX = width - scaledWidth;

		imageMatrix.postTranslate(offsetX / 2f, offsetY / 2f);
		setImageMatrix(imageMatrix);
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			touchMode = ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float scaleFactor = detector.getScaleFactor();
			// A step applies only when the result stays strictly between minZoom and maxZoom;
			// otherwise it is dropped, not clamped. At 3.9, a factor of 1.05 would give 4.095, so
			// zoom stays at 3.9.
			float nextZoom = currentZoom * scaleFactor;

			if (nextZoom < maxZoom && nextZoom > minZoom) {
				currentZoom = nextZoom;


				float right = getWidth();
				float bottom = getHeight();
				// Positive overflow is the room available to pan; it is negative on an axis where
				// the image is smaller than the view.
				overflowX = scaledWidth * currentZoom - right;
				overflowY = scaledHeight * currentZoom - bottom;

				float realImgWidth = scaledWidth * currentZoom;
				float realImgHeight = scaledHeight * currentZoom;

				// zoomed image is smaller: scale around the view center
				if (realImgWidth <= right || realImgHeight <= bottom) {

					// While either side still fits in the view, scaling pivots on the view center
					// rather than on the fingers.
					float px = right / 2f;
					float py = bottom / 2f;
					imageMatrix.postScale(scaleFactor, scaleFactor, px, py);

				} else {
					// zoomed image is bigger: scale around the gesture focus
					float px = detector.getFocusX();
					float py = detector.getFocusY();
					imageMatrix.postScale(scaleFactor, scaleFactor, px, py);
				}
			}
			return true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Fed first so onScaleBegin can switch touchMode to ZOOM before the switch below handles
		// this event.
		scaleDetector.onTouchEvent(event);
		imageMatrix.getValues(matrixValues);

		float mapX = matrixValues[2];
		float mapY = matrixValues[5];

		PointF touchPoint = new PointF(event.getX(), event.getY());

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastTouch.set(event.getX(), event.getY());
				startTouch.set(lastTouch);
				touchMode = DRAG;
				break;

			case MotionEvent.ACTION_MOVE:
				if ((touchMode == DRAG && currentZoom > minZoom) || touchMode == ZOOM) {
					float distanceX = touchPoint.x - lastTouch.x;
					float distanceY = touchPoint.y - lastTouch.y;

					float scalewidth = Math.round(scaledWidth * currentZoom);
					float scaleheight = Math.round(scaledHeight * currentZoom);
					boolean moveX = true;
					boolean moveY = true;

					if (scalewidth < getWidth() && scaleheight < getHeight()) {
						moveX = false;
						moveY = false;
					} else if (scalewidth < getWidth()) {
						moveX = false;
						distanceX = 0;
					} else if (scaleheight < getHeight()) {
						moveY = false;
						distanceY = 0;
					}

					// Move in Y axis
					if (moveY) {
						// Keeps the translation between -overflow and 0 so no edge moves inside
						// the view. With overflowY 300, mapY -250 and a step of -100, the sum -350
						// is too far, so the step becomes -(-250 + 300) = -50 and mapY stops at
						// -300.
						if (mapY + distanceY > 0) {
							distanceY = -mapY;
						} else if (mapY + distanceY < -overflowY) {
							distanceY = -(mapY + overflowY);
						}
					}

					// Move in X axis
					if (moveX) {
						if (mapX + distanceX > 0) {
							distanceX = -mapX;
						} else if (mapX + distanceX < -overflowX) {
							distanceX = -(mapX + overflowX);
						}
					}

					imageMatrix.postTranslate(distanceX, distanceY);
					// Updated only after a move is applied, so each step is measured from the last
					// handled position.
					lastTouch.set(touchPoint.x, touchPoint.y);
				}
				break;

			case MotionEvent.ACTION_UP:
				touchMode = NONE;
				int diffX = (int) Math.abs(touchPoint.x - startTouch.x);
				int diffY = (int) Math.abs(touchPoint.y - startTouch.y);
				// A release within 3 px of the press on both axes counts as a tap.
				if (diffX < 3 && diffY < 3) {
					performClick();
				}
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				// event.getX() reads the first pointer, so the reference point stays on the first
				// finger.
				lastTouch.set(event.getX(), event.getY());
				startTouch.set(lastTouch);
				touchMode = ZOOM;
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// NONE stops the remaining finger from panning until a new ACTION_DOWN starts a
				// fresh drag.
				touchMode = NONE;
				break;
		}
		setImageMatrix(imageMatrix);
		invalidate();
		// Consumes every event, so taps reach click listeners only through the performClick call
		// above.
		return true;
	}

	public void setMaxZoom(float pScale) {
		// Takes effect on the next pinch step; a current zoom above the new maximum is not
		// reduced, and later steps apply only once they land below it.
		maxZoom = pScale;
	}
}
