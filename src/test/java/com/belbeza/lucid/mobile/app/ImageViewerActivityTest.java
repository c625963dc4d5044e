/*
 * Tests ImageViewerActivity through intents that carry a title, a list of Image objects and a
 * start index. open sends the intent through a Parcel so the pictures arrive unparcelled, as they
 * would through startActivity. Pager pages are found by the "n of m" text in their position view,
 * and imageView picks the page of the pager's current item. The zoom test drives a
 * ZoomableImageView directly with made-up MotionEvents. It measures the drawn picture by mapping
 * the drawable's bounds through the image matrix. tap and doubleTap advance the main looper's
 * clock so the gesture timeouts fire. Full-screen state is read from the window flags, including
 * after the activity is rebuilt from a saved Bundle.
 */
package com.belbeza.lucid.mobile.app;

import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.database.DatabaseHelper;
import com.belbeza.lucid.mobile.app.ui.ZoomableImageView;
import com.belbeza.lucid.mobile.core.model.EntityImage;
import com.belbeza.lucid.mobile.core.model.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ImageViewerActivity opened as the galleries open it ("title", "images", "index"), with the moose
 * pictures of the shipped Denali key, and the zoom and pan of its ZoomableImageView (ImageViewBase).
 */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest {

	@Before
	public void initKey() {
		// image loads run at once; their results still come through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		LucidPlayer player = LucidPlayer.getInstance();
		player.initKey(player.getKeyById(1));
	}

	@Test
	public void showsTheTappedPictureWithCaptionAndPositionAndSwipes() {
		// Index 1 in the intent selects the second moose picture.
		ImageViewerActivity activity = open("Moose", mooseImages(), 1).get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
		// The pager opens at the index passed in the intent.
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Moose", activity.getSupportActionBar().getTitle());

		View cow = page(pager, "2 of 2");
		assertEquals("Cow moose", text(cow, R.id.image_caption));
		Drawable picture = ((ZoomableImageView) cow.findViewById(R.id.image_view)).getDrawable();
		assertNotNull(picture);
		// A non-null drawable that is 160 wide shows that the cow picture's file was decoded into
		// the view.
		assertEquals(160, picture.getIntrinsicWidth());

		pager.setCurrentItem(0);
		idle();
		assertEquals("Bull moose", text(page(pager, "1 of 2"), R.id.image_caption));
	}

	@Test
	public void aPictureWithoutCaptionShowsTheTitleOrNothing() {
		ArrayList<Image> images = new ArrayList<>();
		// An EntityImage with only a filename set has no caption.
		EntityImage image = new EntityImage();
		image.setFilename("moose.png");
		images.add(image);

		ViewPager pager = (ViewPager) open("Moose", images, 0).get().findViewById(R.id.view_pager);
		// With no caption, the page shows the title in its place.
		assertEquals("Moose", text(page(pager, "1 of 1"), R.id.image_caption));

		// With a null title there is nothing to show, so the caption view is hidden.
		pager = (ViewPager) open(null, images, 0).get().findViewById(R.id.view_pager);
		assertEquals(View.GONE, page(pager, "1 of 1").findViewById(R.id.image_caption).getVisibility());
	}

	@Test
	public void aTapTogglesFullScreenWhichOutlivesRecreation() {
		ActivityController<ImageViewerActivity> controller = open("Moose", mooseImages(), 0);
		// One confirmed tap both hides the action bar and sets FLAG_FULLSCREEN.
		tap(imageView(controller.get()));
		assertFalse(controller.get().getSupportActionBar().isShowing());
		assertTrue(fullScreen(controller.get()));

		Bundle saved = new Bundle();
		// The new activity gets the same intent plus this Bundle, so its full-screen state can
		// only come from the saved state.
		controller.saveInstanceState(saved);
		ImageViewerActivity again = Robolectric.buildActivity(ImageViewerActivity.class, controller.get().getIntent())
				.setup(saved).get();
		idle();
		assertFalse(again.getSupportActionBar().isShowing());
		assertTrue(fullScreen(again));

		// A tap on the rebuilt activity's picture shows the bar again and clears the flag.
		tap(imageView(again));
		assertTrue(again.getSupportActionBar().isShowing());
		assertFalse(fullScreen(again));
	}

	@Test
	public void doubleTapZoomsPanStaysInsideAndReleaseBelowMinimumSpringsBack() {
		ZoomableImageView view = imageView(open("Moose", mooseImages(), 0).get());
		// The size comes from the layout done by setup(). The fit and pan checks below need a view
		// with a non-zero size.
		int width = view.getWidth();
		int height = view.getHeight();
		assertTrue(width > 0 && height > 0);

		// fitted and centred
		RectF image = shown(view);
		assertEquals(1f, view.getScale(), 0f);
		assertEquals(width / 2f, image.centerX(), 0.5f);
		assertEquals(height / 2f, image.centerY(), 0.5f);
		// "Fitted" means neither side is larger than the view, within half a pixel.
		assertTrue(image.width() <= width + 0.5f && image.height() <= height + 0.5f);

		// a scroll at the fitted size does not move it
		assertFalse(view.onScroll(event(MotionEvent.ACTION_DOWN, 0, 10), event(MotionEvent.ACTION_MOVE, 0, 50), -40, 0));

		// double tap: the maximum scale, kept where the tap was as far as the edges allow
		doubleTap(view);
		// Both taps land at (100, 100). The double tap zooms to the maximum scale around that
		// point, as far as the edges allow.
		assertEquals(view.getMaxScale(), view.getScale(), 0.001f);
		image = shown(view);
		// At the maximum scale the picture covers the view's full width.
		assertTrue(image.left <= 0.5f && image.right >= width - 0.5f);

		// The huge scroll is clamped, so the picture's left and top edges stop at the view's
		// edges. The top can only reach 0 if the zoomed picture is taller than the view.
		view.scrollBy(10000f, 10000f);
		image = shown(view);
		assertEquals(0f, image.left, 0.5f);
		assertEquals(0f, image.top, 0.5f);
		// Scrolling the other way clamps the right and bottom edges to the view's width and
		// height.
		view.scrollBy(-20000f, -20000f);
		image = shown(view);
		assertEquals(width, image.right, 0.5f);
		assertEquals(height, image.bottom, 0.5f);

		// the next double tap goes back to the fitted size
		doubleTap(view);
		assertEquals(1f, view.getScale(), 0.001f);
		assertEquals(width / 2f, shown(view).centerX(), 0.5f);

		// a pinch may leave it below the minimum; lifting the finger springs it back
		view.zoomTo(0.9f, width / 2f, height / 2f);
		// zoomTo accepts 0.9, which is below the fitted scale of 1.
		assertEquals(0.9f, view.getScale(), 0.001f);
		view.onTouchEvent(event(MotionEvent.ACTION_UP, 0, 10));
		// 100 ms on the looper's clock runs the posted steps that bring the scale back to 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1f, view.getScale(), 0.001f);
	}

	private static ArrayList<Image> mooseImages() {
		// as EntityPagerActivity passes the moose's pictures
		DatabaseHelper helper = LucidPlayer.getInstance().getDatabaseHelper(RuntimeEnvironment.getApplication());
		try {
			// Id 13's pictures come from the key's database. The helper is released in finally,
			// whether or not the query throws.
			return new ArrayList<Image>(helper.getEntityImageDao().getImagesForEntity(13));
		} catch (Exception e) {
			throw new AssertionError(e);
		} finally {
			LucidPlayer.getInstance().releaseDatabaseHelper(helper);
		}
	}

	private static ActivityController<ImageViewerActivity> open(String title, ArrayList<Image> images, int index) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class);
		intent.putExtra("title", title);
		intent.putParcelableArrayListExtra("images", images);
		intent.putExtra("index", index);
		// the pictures cross to the viewer in a Parcel, as with startActivity
		Parcel parcel = Parcel.obtain();
		// The intent is written, rewound with setDataPosition(0) and read back. Image's class
		// loader is set so the extras can be unparcelled into Image objects.
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		intent = Intent.CREATOR.createFromParcel(parcel);
		intent.setExtrasClassLoader(Image.class.getClassLoader());
		parcel.recycle();
		ActivityController<ImageViewerActivity> controller = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup();
		idle();
		return controller;
	}

	private static View page(ViewPager pager, String position) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (position.equals(text(pager.getChildAt(i), R.id.image_position))) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page " + position);
	}

	private static ZoomableImageView imageView(ImageViewerActivity activity) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
		// The position text is built as "current + 1 of count". For example, item 1 of two
		// pictures gives "2 of 2".
		String position = (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount();
		return (ZoomableImageView) page(pager, position).findViewById(R.id.image_view);
	}

	private static boolean fullScreen(ImageViewerActivity activity) {
		// Tests whether the FLAG_FULLSCREEN bit is set in the window's attribute flags.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	/** Where the picture is drawn in the view. */
	private static RectF shown(ZoomableImageView view) {
		Drawable drawable = view.getDrawable();
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		// mapRect moves the drawable's bounds into view coordinates, giving the rectangle where
		// the picture is drawn.
		view.getImageMatrix().mapRect(rect);
		return rect;
	}

	private static void tap(View view) {
		long at = SystemClock.uptimeMillis();
		view.onTouchEvent(event(MotionEvent.ACTION_DOWN, at, at));
		view.onTouchEvent(event(MotionEvent.ACTION_UP, at, at + 50));
		// a single tap is confirmed once no second tap can follow
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private static void doubleTap(View view) {
		long start = SystemClock.uptimeMillis();
		view.onTouchEvent(event(MotionEvent.ACTION_DOWN, start, start));
		view.onTouchEvent(event(MotionEvent.ACTION_UP, start, start + 50));
		// The second down comes 150 ms after the first, inside the double-tap window. Idling for
		// 400 ms afterwards lets any pending gesture timeouts run.
		view.onTouchEvent(event(MotionEvent.ACTION_DOWN, start + 150, start + 150));
		view.onTouchEvent(event(MotionEvent.ACTION_UP, start + 150, start + 200));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private static MotionEvent event(int action, long downTime, long eventTime) {
		// Every event is at (100, 100) with no meta state. The downTime lets the gesture detector
		// pair each up with its down.
		return MotionEvent.obtain(downTime, eventTime, action, 100, 100, 0);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
