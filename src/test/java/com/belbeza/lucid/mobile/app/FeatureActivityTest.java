/*
 * Tests FeatureActivity for single features of key 1, opened with an intent that carries
 * "feature_id" and "title". Each test makes AsyncTasks run on the calling thread and initialises
 * the key first. open builds and sets up the activity, then idles the main looper. done types a
 * value and fires the Done editor action, then idles so the task result reaches the screen. Checks
 * read the player's shared PlayerKey through key(), so a selection made in one activity is seen by
 * the next activity opened in the same test.
 */
package com.belbeza.lucid.mobile.app;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.core.PlayerKey;
import com.belbeza.lucid.mobile.core.model.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * FeatureActivity opened as MainActivity.itemClicked(1, id) opens it, on the shipped Denali key
 * (ids of assets/denali/databases/denali.sql). The select and unselect tasks run at once; their
 * results still come through the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureActivityTest {

	/**
	 * Feature ids in the shipped database: 4 is the numeric body length, and 5 is bill shape,
	 * which has a single picture.
	 */
	private static final int BODY_LENGTH = 4;
	private static final int BILL_SHAPE = 5;

	@Before
	public void initKey() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// as IntroActivity does for the Key button
		LucidPlayer player = LucidPlayer.getInstance();
		player.initKey(player.getKeyById(1));
	}

	@Test
	public void numericDoneSelectsTheValueAndAnEmptyBoxUnselectsIt() {
		FeatureActivity activity = open(BODY_LENGTH);
		assertEquals("Body length, nose to tail tip", text(activity, R.id.item_name));
		assertEquals("Enter a value (cm)", text(activity, R.id.numeric_input_label));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.numeric_view).getVisibility());

		done(activity, "100");
		assertTrue(key().isFeatureSelected(BODY_LENGTH));
		// 100 cm: golden eagle and gray wolf in their outside ranges, snowshoe hare uncertain
		assertEquals(new TreeSet<>(Arrays.asList(10, 11, 15)), key().getEntitiesRemainingIdSet());
		// Of 16 species, 13 are discarded, leaving the 3 listed above.
		assertEquals("13 species discarded, 3 remaining", toastText());
		// No dialog is still showing once the select task has finished.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// An empty box unselects the feature, and all 16 species return.
		done(activity, "");
		assertFalse(key().isFeatureSelected(BODY_LENGTH));
		assertEquals(16, key().getEntitiesRemainingCount());
		assertEquals("13 species restored, 16 remaining", toastText());

		// back hands MainActivity the flag that resets its find-best list
		activity.onBackPressed();
		// The default is false, so this passes only if the activity's result carries the flag as
		// true.
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("_feature_selected", false));
	}

	@Test
	public void textThatIsNotANumberUnselectsInsteadOfDiscardingEverything() {
		FeatureActivity activity = open(BODY_LENGTH);
		// A value of 250 leaves ids 12, 13 and 15.
		done(activity, "250");
		assertEquals(new TreeSet<>(Arrays.asList(12, 13, 15)), key().getEntitiesRemainingIdSet());

		// "." does not parse as a number. The feature is unselected and 16 species remain, rather
		// than none.
		done(activity, ".");
		assertFalse(key().isFeatureSelected(BODY_LENGTH));
		assertEquals(16, key().getEntitiesRemainingCount());
	}

	@Test
	public void reopeningANumericFeatureShowsItsValueAndUpLeavesTheFlagUnset() {
		// The first activity stays open. Its selection lives in the shared key, which the second
		// activity reads when it opens.
		done(open(BODY_LENGTH), "36.50");

		FeatureActivity activity = open(BODY_LENGTH);
		// the value keeps the decimals typed
		assertEquals("36.50", ((EditText) activity.findViewById(R.id.numeric_input)).getText().toString());

		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
		// The default is true, so this passes only if the result intent carries the flag
		// explicitly as false.
		assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("_feature_selected", true));
	}

	@Test
	public void featureWithPicturesShowsGalleryAndFactSheetAndATapOpensTheViewer() {
		Intent intent = intent(BILL_SHAPE);
		// An empty title makes the activity fall back to the feature's own name.
		intent.putExtra("title", "");
		FeatureActivity activity = Robolectric.buildActivity(FeatureActivity.class, intent).setup().get();
		idle();

		// no title from the caller: the feature's name
		assertEquals("Bill shape", activity.getSupportActionBar().getTitle());
		// A feature that is not numeric hides its numeric view as INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.numeric_view).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.gallery).getVisibility());
		assertEquals("Bill shapes", text(activity, R.id.caption));
		// one picture: no "1 of 1"
		assertEquals(View.GONE, activity.findViewById(R.id.page_indicator).getVisibility());

		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) activity.findViewById(R.id.web_view))
				.getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/denali/text/", page.baseUrl);
		assertTrue(page.data.contains("<h2>Bill shape</h2>"));

		// Calling onImageSelected(0) here plays the part of a tap on the only picture.
		activity.onImageSelected(0);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("Bill shape", viewer.getStringExtra("title"));
		ArrayList<Image> images = viewer.getParcelableArrayListExtra("images");
		assertEquals("bill_shape.png", images.get(0).getFilename());
		assertEquals(0, viewer.getIntExtra("index", -1));
	}

	@Test
	public void featureWithoutPicturesOrFactSheetHidesBoth() {
		// Feature 1 has neither pictures nor a fact sheet, and it keeps the caller's "Features"
		// title.
		FeatureActivity activity = open(1);
		assertEquals("Kind of organism", text(activity, R.id.item_name));
		assertEquals("Features", activity.getSupportActionBar().getTitle());
		assertEquals(View.GONE, activity.findViewById(R.id.gallery).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.web_view).getVisibility());
	}

	/**
	 * Every intent carries the title "Features" unless a test replaces it.
	 */
	private static Intent intent(int featureId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeatureActivity.class);
		intent.putExtra("feature_id", featureId);
		intent.putExtra("title", "Features");
		return intent;
	}

	private static FeatureActivity open(int featureId) {
		FeatureActivity activity = Robolectric.buildActivity(FeatureActivity.class, intent(featureId)).setup().get();
		idle();
		return activity;
	}

	private static void done(FeatureActivity activity, String value) {
		EditText input = (EditText) activity.findViewById(R.id.numeric_input);
		input.setText(value);
		// IME_ACTION_DONE triggers the activity's editor listener the way the keyboard's Done key
		// would. The idle afterwards delivers the task result.
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
	}

	private static String text(FeatureActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String toastText() {
		// The toast uses its own view, so its text is read from the R.id.text child.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * This is the player's single key, so it reflects selections made by any activity in the test.
	 */
	private static PlayerKey key() {
		return LucidPlayer.getInstance().getPlayerKey();
	}
}
