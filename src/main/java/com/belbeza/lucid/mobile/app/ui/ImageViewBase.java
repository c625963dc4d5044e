package com.belbeza.lucid.mobile.app.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that fits its image to the view, centred, and lets it be zoomed and panned by
 * an image matrix. A scale of 1 is the fitted size; the user's zoom and pan are kept apart from
 * the fit, so the fit can be redone when the view changes size.
 */
public class ImageViewBase extends ImageView {

    /**
     * The maximum scale is at least this, or higher where needed to show the image at its own
     * pixel size.
     */
    private static final float MIN_MAX_SCALE = 4f;

    /** Time between two steps of a zoom animation, about one frame. */
    private static final long ZOOM_FRAME_MS = 16;

    /** Fits the drawable to the view. */
    private final Matrix mBaseMatrix = new Matrix();
    /** The user's zoom and pan, applied after the fit. */
    private final Matrix mSuppMatrix = new Matrix();
    /**
     * Working objects reused on every call, so zooming and layout allocate nothing.
     */
    private final Matrix mDisplayMatrix = new Matrix();
    private final float[] mMatrixValues = new float[9];
    private final RectF mRect = new RectF();

    /**
     * When true, a size change keeps the zoom and pan; setImageDrawable clears it.
     */
    private boolean mUserScaled;

    /** Runs zoom animations, also while the view is not attached to a window. */
    private final Handler mHandler = new Handler();
    private Runnable mZoomRunnable;

    /**
     * Subclass constructors call init() themselves, so these do not.
     */
    public ImageViewBase(Context context) {
        super(context);
    }

    public ImageViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void init() {
        // The image matrix takes effect only with scale type MATRIX, so without init() the
        // matrices have no effect.
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * A new image is fitted and centred, and any zoom of the previous one is dropped. A drawable
     * without size (e.g. a BitmapDrawable with no bitmap yet) is left unscaled.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Otherwise a running zoom of the old image would keep changing the new image's matrix.
        stopZoomAnimation();
        mUserScaled = false;
        mSuppMatrix.reset();
        // The fit comes before center, because center measures the image through the fitted
        // matrix.
        fitBaseMatrix();
        center();
        applyMatrix();
    }

    /**
     * The image is fitted again; the user's zoom is kept only if the user has zoomed or panned.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the content size, so it is rebuilt; center then clamps the kept zoom
        // to the new size.
        fitBaseMatrix();
        if (!mUserScaled) {
            mSuppMatrix.reset();
        }
        center();
        applyMatrix();
    }

    /**
     * Marks whether the current zoom and pan were made by the user.
     */
    public void setUserScaled(boolean userScaled) {
        mUserScaled = userScaled;
    }

    /**
     * Current zoom relative to the fitted size.
     */
    public float getScale() {
        mSuppMatrix.getValues(mMatrixValues);
        // Only the x scale is read; every scale here is uniform, so x and y agree.
        return mMatrixValues[Matrix.MSCALE_X];
    }

    public float getMinScale() {
        // 1 is the fitted size.
        return 1f;
    }

    public float getMaxScale() {
        float maxScale = MIN_MAX_SCALE;
        mBaseMatrix.getValues(mMatrixValues);
        float fitScale = mMatrixValues[Matrix.MSCALE_X];
        if (fitScale > 0f) {
            // e.g. a 4000-pixel image fitted into a 400-pixel view has a fit of 0.1 and a maximum
            // of 10, enough to reach its own pixel size.
            maxScale = Math.max(maxScale, 1f / fitScale);
        }
        return maxScale;
    }

    /**
     * Zooms to the scale at once, keeping the point (view coordinates) in place as far as the
     * image bounds allow. The scale is not limited to the min/max scale.
     */
    public void zoomTo(float scale, float centerX, float centerY) {
        // A fresh matrix has scale 1; the current scale must not be 0.
        float delta = scale / getScale();
        // The pivot is moved into content coordinates, because the matrix applies inside the
        // padding.
        mSuppMatrix.postScale(delta, delta, centerX - getPaddingLeft(), centerY - getPaddingTop());

        // set the scale exactly, so callers comparing getScale() with a target see it reached
        mSuppMatrix.getValues(mMatrixValues);
        mMatrixValues[Matrix.MSCALE_X] = scale;
        mMatrixValues[Matrix.MSCALE_Y] = scale;
        mSuppMatrix.setValues(mMatrixValues);

        // Recentred after the zoom, so zooming out leaves no gap at the edges.
        center();
        applyMatrix();
    }

    /**
     * Zooms to the scale about the centre of the view over the given time, then calls
     * onZoomAnimationCompleted with the scale. A new animation replaces a running one.
     */
    public void zoomTo(final float scale, final float durationMs) {
        stopZoomAnimation();

        // The centre of the content area in view coordinates, the form the other zoomTo expects.
        final float centerX = getPaddingLeft() + getContentWidth() / 2f;
        final float centerY = getPaddingTop() + getContentHeight() / 2f;
        final float startScale = getScale();
        final long startTime = SystemClock.uptimeMillis();

        mZoomRunnable = new Runnable() {
            @Override
            public void run() {
                // e.g. 150 ms into a 300 ms zoom from 1 to 3 gives a fraction of 0.5 and a scale
                // of 2; a duration of 0 ends on the first step.
                float fraction = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / durationMs);
                if (fraction < 1f) {
                    zoomTo(startScale + (scale - startScale) * fraction, centerX, centerY);
                    mHandler.postDelayed(this, ZOOM_FRAME_MS);
                } else {
                    // Cleared before the callback, so the animation counts as finished when
                    // onZoomAnimationCompleted runs.
                    mZoomRunnable = null;
                    zoomTo(scale, centerX, centerY);
                    onZoomAnimationCompleted(scale);
                }
            }
        };
        // The first step runs on a later pass of the handler's looper, not inside this call.
        mHandler.post(mZoomRunnable);
    }

    /**
     * Called when an animated zoom has reached its scale.
     */
    protected void onZoomAnimationCompleted(float scale) {
    }

    /**
     * Pans the image by the distance, kept so that the image does not leave the view.
     */
    public void scrollBy(float dx, float dy) {
        // center clamps the move afterwards, so a pan past an edge stops at that edge.
        mSuppMatrix.postTranslate(dx, dy);
        center();
        applyMatrix();
    }

    private void stopZoomAnimation() {
        if (mZoomRunnable != null) {
            mHandler.removeCallbacks(mZoomRunnable);
            mZoomRunnable = null;
        }
    }

    private int getContentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getContentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * Scales the drawable to fit the view and centres it. Left as identity while either the view
     * or the drawable has no size.
     */
    private void fitBaseMatrix() {
        mBaseMatrix.reset();

        Drawable drawable = getDrawable();
        int width = getContentWidth();
        int height = getContentHeight();
        if (drawable == null || width <= 0 || height <= 0) {
            return;
        }
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        if (drawableWidth <= 0 || drawableHeight <= 0) {
            return;
        }

        // The smaller ratio fits the whole image: 800x600 into 400x400 gives min(0.5, 0.667) =
        // 0.5, so 400x300 with a 50-pixel margin above and below.
        float scale = Math.min((float) width / drawableWidth, (float) height / drawableHeight);
        mBaseMatrix.postScale(scale, scale);
        mBaseMatrix.postTranslate((width - drawableWidth * scale) / 2f, (height - drawableHeight * scale) / 2f);
    }

    /**
     * Moves the image so that, on each axis, it is centred if smaller than the view and
     * otherwise leaves no gap at either edge.
     */
    private void center() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }

        mRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        mDisplayMatrix.mapRect(mRect);

        float dx = getCenterDelta(mRect.left, mRect.right, getContentWidth());
        float dy = getCenterDelta(mRect.top, mRect.bottom, getContentHeight());
        mSuppMatrix.postTranslate(dx, dy);
    }

    private static float getCenterDelta(float start, float end, int size) {
        float delta = 0f;
        // e.g. a 200-wide image at 0 in a 400-wide view moves by 100; a 600-wide image starting at
        // 100 moves by -100.
        if (end - start <= size) {
            delta = (size - (end - start)) / 2f - start;
        } else if (start > 0f) {
            delta = -start;
        } else if (end < size) {
            delta = size - end;
        }
        return delta;
    }

    private void applyMatrix() {
        // Base first, then the user's matrix, so the zoom and pan apply to the fitted image.
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        setImageMatrix(mDisplayMatrix);
    }

}
