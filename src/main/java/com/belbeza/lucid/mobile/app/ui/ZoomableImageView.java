/*
 * Adds pinch zoom, double-tap zoom, panning and tap callbacks to the ImageViewBase image view.
 * Every touch goes to a scale detector, but it reaches a plain gesture detector only while no
 * pinch is running. The two inner listeners turn those gestures into zoomTo and scroll calls on
 * the base view. A pinch may leave the scale slightly below the minimum, and the view zooms back
 * to the minimum when the finger lifts or a zoom animation ends. Double taps alternate between the
 * maximum and minimum scale.
 */
package com.belbeza.lucid.mobile.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class ZoomableImageView extends ImageViewBase {
	
	private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private GestureDetector.OnGestureListener mGestureListener;
    private ScaleGestureDetector.OnScaleGestureListener mScaleListener;
    
    /**
     * A value of 1 means the next double tap zooms to the maximum scale, and -1 means it zooms to
     * the minimum; init() sets it to 1.
     */
    private int mDoubleTapZoomDirection = -1;
    
    private boolean mDoubleTapEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mScrollEnabled = true;
    
    private OnImageViewDoubleTapListener mDoubleTapListener;
    private OnImageViewSingleTapListener mSingleTapListener;

    public interface OnImageViewSingleTapListener {
    	void onSingleTap();
    }    

	public interface OnImageViewDoubleTapListener {
		void onDoubleTap();
	}

	public ZoomableImageView(Context context) {
        super(context);
        init();
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    @Override
    protected void init() {
    	super.init();
    	mGestureListener = new GestureListener();
        mScaleListener = new ScaleListener();

        mGestureDetector = new GestureDetector(getContext(), mGestureListener, null, true);
        mScaleDetector = new ScaleGestureDetector(getContext(), mScaleListener);

        mDoubleTapZoomDirection = 1;

    }
        
    public void setDoubleTapListener(OnImageViewDoubleTapListener listener) {
    	mDoubleTapListener = listener;
    }

    public void setSingleTapListener(OnImageViewSingleTapListener listener) {
    	mSingleTapListener = listener;
    }

	@Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event so it can track pointers. The gesture detector is
        // skipped during a pinch, so a two-finger move is not also read as a scroll or a tap.
        mScaleDetector.onTouchEvent(event);

        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_UP:
				// This snaps back after a pinch that ended below the minimum scale, since onScale
				// allows the scale to drop to 0.1 below it.
				if (getScale() < getMinScale()) {
					zoomTo(getMinScale(), 50);
				}
				break;
        }

        // The event is always consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }

	@Override
	protected void onZoomAnimationCompleted(float scale) {
		if (scale < getMinScale()) {
			zoomTo(getMinScale(), 50);
		}
	}

	public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event is required for the detector to report later taps, scrolls
            // and long presses.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	boolean processed = false;
        	if (mSingleTapListener != null) {
        		mSingleTapListener.onSingleTap();
        		processed = true;
        	} else {
        		processed = super.onSingleTapConfirmed(e);
        	}
        	return processed;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mDoubleTapEnabled) {
                setUserScaled(true);
                float scale = getScale();

                // The target comes from the alternating direction, not from the current scale. It
                // is then clamped to [min, max] and zoomed around the tap point.
                scale = onDoubleTapPost(scale);
                scale = Math.min(getMaxScale(), Math.max(scale, getMinScale()));
                zoomTo(scale, e.getX(), e.getY());
                invalidate();
            }

            if (mDoubleTapListener != null) {
                mDoubleTapListener.onDoubleTap();
            }

            return super.onDoubleTap(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (isLongClickable()) {
                // No long press fires while a pinch is in progress.
                if (!mScaleDetector.isInProgress()) {
                    setPressed(true);
                    performLongClick();
                }
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            return ZoomableImageView.this.onScroll(e1, e2, distanceX, distanceY);
        }
    }


	public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        protected boolean mScaled = false;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float span = detector.getCurrentSpan() - detector.getPreviousSpan();
            float targetScale = getScale() * detector.getScaleFactor();

            if (mScaleEnabled) {
                // The first onScale call this listener receives only sets mScaled, so no zoom
                // happens on it. Calls whose span did not change are also ignored.
                if (mScaled && span != 0) {
                    setUserScaled(true);
                    // For example, scale 1.0 with factor 1.2 gives 1.2. The lower bound is the
                    // minimum minus 0.1, so the image can shrink a little before snapping back.
                    targetScale = Math.min(getMaxScale(), Math.max(targetScale, getMinScale() - 0.1f));
                    zoomTo(targetScale, detector.getFocusX(), detector.getFocusY());
                    invalidate();
                }

                if (!mScaled) {
                    mScaled = true;
                }
            }

            return true;
        }

    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean consumed = false;

        if (mScrollEnabled) {
            // Moves with more than one pointer, or without both events, are left to the scale
            // detector.
            if ((e1 == null | e2 == null) || e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
                return false;
            }

            if (mScaleDetector.isInProgress()) {
                return false;
            }

            // An image at exactly scale 1 is not panned.
            if (getScale() == 1f) {
                return false;
            }

            consumed = true;

            setUserScaled(true);
            // The distances are the previous position minus the current one, so negating them
            // moves the image with the finger.
            scrollBy(-distanceX, -distanceY);
            invalidate();
        }

        return consumed;
    }



	protected float onDoubleTapPost(float scale) {
        float targetZoom;

        if (mDoubleTapZoomDirection == 1) {
            mDoubleTapZoomDirection = -1;
            targetZoom = getMaxScale();

        } else {
            mDoubleTapZoomDirection = 1;
            targetZoom = getMinScale();
        }

        return targetZoom;
    }

}
