/*
 * Draws its picture through drawMatrix, which apply rebuilds as baseMatrix followed by zoomMatrix.
 * fit recomputes baseMatrix to centre the whole picture whenever the view's size or drawable
 * changes. zoomMatrix holds the user's pinch, double-tap and pan changes, and it is reset when a
 * new picture is set. Touch events go to a ScaleGestureDetector and a GestureDetector, and the
 * zoom level read from zoomMatrix decides whether drags pan and whether the parent may take the
 * gesture. Single taps inside the drawn picture are reported as fractions of its width and height.
 */
package com.melvalor.xuanwen.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView that fits its picture, zooms it by pinching or a double tap, pans it when zoomed,
 * and reports a single tap on the picture with its place as fractions of the picture's size.
 */
public class ZoomImageView extends ImageView
{
	public interface OnPhotoTapListener
	{
		void onPhotoTap(View view, float x, float y);
	}

	/**
	 * Upper limit of zoom on top of the fitted size; zoomBy keeps the zoom between 1 and this
	 * value.
	 */
	private static final float MAX_SCALE = 4f;
	private static final float DOUBLE_TAP_SCALE = 2f;

	private final Matrix baseMatrix = new Matrix();
	private final Matrix zoomMatrix = new Matrix();
	/**
	 * Reused on every apply. getDisplayRect also reads it, so it must be current before a tap is
	 * reported.
	 */
	private final Matrix drawMatrix = new Matrix();
	private OnPhotoTapListener onPhotoTapListener;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public ZoomImageView(Context context)
	{
		this(context, null);
	}

	public ZoomImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// MATRIX makes ImageView draw through the matrix given to setImageMatrix.
		super.setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				RectF rect = getDisplayRect();
				if (onPhotoTapListener != null && rect != null && rect.contains(e.getX(), e.getY()))
				{
					// Example: for a picture drawn from x 100 to x 300, a tap at x 150 gives (150
					// - 100) / 200 = 0.25.
					onPhotoTapListener.onPhotoTap(ZoomImageView.this,
							(e.getX() - rect.left) / rect.width(), (e.getY() - rect.top) / rect.height());
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				// 1.01 rather than 1 allows for float error after zooming back to the fitted size.
				// At or below it, a double tap zooms 2x around the tap point.
				if (getScale() > 1.01f)
				{
					zoomMatrix.reset();
					apply();
				}
				else
				{
					zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy)
			{
				if (getScale() > 1.01f)
				{
					// dx and dy are the distance moved since the last event, measured against the
					// finger's direction, so they are negated to make the picture follow the
					// finger.
					zoomMatrix.postTranslate(-dx, -dy);
					apply();
				}
				return true;
			}
		});
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener)
	{
		onPhotoTapListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (getParent() != null)
		{
			// while zoomed, a drag pans the picture instead of turning the pager's page
			getParent().requestDisallowInterceptTouchEvent(getScale() > 1.01f);
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Always consumes the event, so both detectors see the whole gesture.
		return true;
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		if (zoomMatrix != null)
		{
			// null only while ImageView's constructor sets the picture of the layout
			zoomMatrix.reset();
			fit();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	private float getScale()
	{
		// Only the x scale is read, because zoomBy always scales x and y by the same factor and
		// panning does not change the scale.
		float[] values = new float[9];
		zoomMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private void zoomBy(float factor, float focusX, float focusY)
	{
		float scale = getScale();
		// Clamps the factor so the resulting zoom stays within [1, MAX_SCALE]. Example: at scale
		// 3, a factor of 2 becomes 4/3 and the zoom ends at 4; at scale 1, a factor of 0.5 becomes
		// 1.
		factor = Math.max(1f / scale, Math.min(factor, MAX_SCALE / scale));
		zoomMatrix.postScale(factor, factor, focusX, focusY);
		apply();
	}

	/** The base matrix fits the whole picture in the view, centred. */
	private void fit()
	{
		Drawable d = getDrawable();
		baseMatrix.reset();
		// Before layout, or for a picture with no intrinsic size, baseMatrix stays identity and
		// the picture is drawn at its own size. onSizeChanged calls fit again once the sizes are
		// known.
		if (d != null && getWidth() > 0 && getHeight() > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0)
		{
			baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		apply();
	}

	private void apply()
	{
		drawMatrix.set(baseMatrix);
		// postConcat applies zoomMatrix after baseMatrix, so zoom and pan act in view coordinates,
		// the same space as the touch points.
		drawMatrix.postConcat(zoomMatrix);
		setImageMatrix(drawMatrix);
	}

	private RectF getDisplayRect()
	{
		Drawable d = getDrawable();
		if (d == null)
		{
			return null;
		}
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		// Maps the picture's own bounds into view coordinates, giving where the picture is drawn
		// right now.
		drawMatrix.mapRect(rect);
		return rect;
	}
}
