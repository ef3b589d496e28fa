package com.brivania.java.android.ui.expense;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view of a page of the attachment pager (ImageDisplayActivity): the picture fits the page, a pinch
 * zooms it and, once zoomed, a drag pans it; at normal size the pager takes the swipes between pictures.
 */
public class TouchImageView extends ImageView {
	/**
	 * The zoom stays between 1x (fit) and 4x.
	 */
	private static final float MAX_SCALE = 4f;

	private final Matrix _matrix = new Matrix();
	private final ScaleGestureDetector _scaleDetector;
	private float _scale = 1f;
	private float _lastX, _lastY;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		_scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Example: at _scale 3 a pinch factor of 1.5 gives 4.5, clamped to 4, so the
				// matrix is scaled by 4/3 around the pinch focus.
				float scale = Math.max(1f, Math.min(MAX_SCALE, _scale * detector.getScaleFactor()));
				float factor = scale / _scale;
				_scale = scale;
				if (_scale == 1f) {
					// Back at 1x, fit() re-centres the picture and drops any pan left over from
					// the zoom.
					fit();
				} else {
					_matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
					setImageMatrix(_matrix);
				}
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		fit();
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		fit();
	}

	/** The whole picture centred in the view, at normal size. */
	private void fit() {
		_scale = 1f;
		// Nothing to fit before a drawable is set and the view is laid out; onSizeChanged fits
		// again once it is.
		if (getDrawable() != null && getWidth() > 0) {
			_matrix.setRectToRect(new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
			setImageMatrix(_matrix);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		_scaleDetector.onTouchEvent(event);
		// zoomed or pinched, the picture keeps the gesture; at normal size the pager may take it
		getParent().requestDisallowInterceptTouchEvent(_scale > 1f || event.getPointerCount() > 1);
		// When the first finger lifts, the next point is taken from pointer index 1, the finger
		// that stays, so the next drag does not jump.
		int pointer = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && _scale > 1f && !_scaleDetector.isInProgress()) {
			// The drag pans only when zoomed and no pinch is running. The pan has no bounds.
			_matrix.postTranslate(event.getX() - _lastX, event.getY() - _lastY);
			setImageMatrix(_matrix);
		}
		_lastX = event.getX(pointer);
		_lastY = event.getY(pointer);
		return true;
	}
}
