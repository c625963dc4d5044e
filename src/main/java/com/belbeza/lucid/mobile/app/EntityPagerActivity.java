/*
 * Shows a swipeable set of entity pages. The activity reads the id list and the starting id from
 * its intent, then gives the list to a state pager adapter that builds one EntityFragment per id.
 * It then jumps to the starting id's page. Each EntityFragment gets only its id as an argument and
 * loads the entity itself through the helper's DAOs. It fills in the name, the other name, a
 * nested image pager and a fact sheet web view. A tap on an image opens ImageViewerActivity with
 * all of that entity's images. mEntityIds must be set before the adapter is attached, because the
 * adapter reads it for every count and page.
 */
package com.belbeza.lucid.mobile.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayerConfig;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.listener.ImageSelectionListener;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.app.tools.LucidFragment;
import com.belbeza.lucid.mobile.app.utils.AssetsUtils;
import com.belbeza.lucid.mobile.app.utils.SpannableUtils;
import com.belbeza.lucid.mobile.app.utils.TextUtils;
import com.belbeza.lucid.mobile.core.model.Entity;
import com.belbeza.lucid.mobile.core.model.EntityImage;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the entities whose ids the caller passes in "_item_ids", starting at "_item_id";
 * each page shows the entity's name, other name, pictures and fact sheet.
 */
public class EntityPagerActivity extends LucidActivity {

	/**
	 * Used only by the adapter's getItem log line.
	 */
	private final String LOG_TAG = "EntityPagerActivity";

	public static final String ITEM_ID_KEY = "_item_id";

	public static final String ITEM_IDS_KEY = "_item_ids";

	// Entity ids backing the pager
	private List<Integer> mEntityIds;

	private ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.entity_pager);

		// A missing extra gives -1, which matches nothing in the list unless the list itself holds
		// -1.
		int selectedId = getIntent().getIntExtra(ITEM_ID_KEY, -1);
		mEntityIds = getIntent().getIntegerArrayListExtra(ITEM_IDS_KEY);
		// A missing list becomes empty, so getCount returns 0 and the pager shows no pages instead
		// of failing on null.
		if (mEntityIds == null) {
			mEntityIds = new ArrayList<Integer>();
		}

		// The state adapter keeps only the pages near the current one, as the list may hold every
		// entity of the key.
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mViewPager.setAdapter(new EntityPagerAdapter(getSupportFragmentManager()));

		ActionBar actionBar = getSupportActionBar();
		// The up arrow arrives as android.R.id.home, which onOptionsItemSelected turns into
		// finish().
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		if (LucidPlayerConfig.useCustomTypeFace()) {
			initActionBarTypeFace();
		}

		// Begin paging at the tapped entity; an id not in the list starts at the first page.
		if (mEntityIds.contains(selectedId)) {
			// indexOf gives the first match, e.g. ids [7, 12, 30] with selected id 12 opens page
			// 1.
			mViewPager.setCurrentItem(mEntityIds.indexOf(selectedId));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes this activity instead of navigating to a parent; every other item goes to
		// the superclass, whose answer is returned.
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	private class EntityPagerAdapter extends FragmentStatePagerAdapter {

		public EntityPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			L.d(LOG_TAG, "getItem, position: " + position);
			// Positions run from 0 to getCount() - 1, so the lookup stays in range; the page gets
			// only the id and loads its own data.
			return EntityFragment.newInstance(mEntityIds.get(position));
		}

		@Override
		public int getCount() {
			return mEntityIds.size();
		}
	}

	/**
	 * One entity: name, other name, an image gallery (tap opens the image viewer) and the fact
	 * sheet, laid out as StateFragment lays out a state.
	 */
	public static class EntityFragment extends LucidFragment implements ImageSelectionListener {

		/**
		 * The argument key under which newInstance stores the entity id, so the id survives when
		 * the framework re-creates the fragment.
		 */
		private static final String ENTITY_ID_KEY = "entity_id";

		private ViewPager mPager;
		private TextView mCaption;
		private TextView mPageIndicator;

		private List<EntityImage> mImages;

		private int mEntityId;

		private String mName;

		static EntityFragment newInstance(int entityId) {
			Bundle args = new Bundle();
			args.putInt(ENTITY_ID_KEY, entityId);
			EntityFragment fragment = new EntityFragment();
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * The framework re-creates fragments through this no-argument constructor; the id then
		 * comes back from the restored arguments.
		 */
		public EntityFragment() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Without arguments the id is -1, which is passed to getEntity as is.
			mEntityId = getArguments() != null ? getArguments().getInt(ENTITY_ID_KEY) : -1;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.entity_fragment, container, false);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// The views exist here because onCreateView has already returned the inflated layout.
			mPager = (ViewPager) getView().findViewById(R.id.pager);
			mCaption = (TextView) getView().findViewById(R.id.caption);
			mPageIndicator = (TextView) getView().findViewById(R.id.page_indicator);
			TextView name = (TextView) getView().findViewById(R.id.name);
			TextView otherName = (TextView) getView().findViewById(R.id.other_name);
			WebView webView = (WebView) getView().findViewById(R.id.web_view);
			webView.setHorizontalScrollBarEnabled(false);

			try {
				// A SQLException from either DAO call is caught at the end and only logged, so the
				// views keep whatever was set before the failure.
				Entity entity = getHelper().getEntityDao().getEntity(mEntityId);
				if (entity == null) {
					L.w("EntityFragment", "no entity for id: " + mEntityId);
					// The fragment then keeps the inflated layout with none of its fields filled,
					// and mImages stays null.
					return;
				}

				mName = entity.getName();
				name.setText(mName);

				// The other name is italicised as in the entity lists
				if (StringUtils.isNotBlank(entity.getOtherName())) {
					if (LucidPlayerConfig.italiciseOtherName()) {
						otherName.setText(SpannableUtils.getItalicisedSpannable(entity.getOtherName()));
					} else {
						otherName.setText(entity.getOtherName());
					}
					otherName.setVisibility(View.VISIBLE);
				} else {
					otherName.setVisibility(View.GONE);
				}

				// The getHasImages flag skips the image query; otherwise mImages is an empty list,
				// never null, from here on.
				mImages = entity.getHasImages() ? getHelper().getEntityImageDao().getImagesForEntity(mEntityId)
						: new ArrayList<EntityImage>();

				if (mImages.size() > 0) {
					final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
						@Override
						public boolean onSingleTapConfirmed(MotionEvent e) {
							// Opens the page currently shown in the gallery, whatever part of it
							// was tapped.
							onImageSelected(mPager.getCurrentItem());
							return true;
						}

						@Override
						public boolean onDown(MotionEvent e) {
							// Keep the entity pager from taking the gallery's swipes
							mPager.getParent().requestDisallowInterceptTouchEvent(true);
							return true;
						}
					});

					// The child fragment manager nests the image pages in this fragment, so they
					// are created and removed with it.
					mPager.setAdapter(new ImagePagerAdapter(getChildFragmentManager()));
					// Keeps one built page on each side of the shown image.
					mPager.setOffscreenPageLimit(1);
					mPager.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return gestureDetector.onTouchEvent(event);
						}
					});
					mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
						@Override
						public void onPageSelected(int position) {
							showImageText(position);
						}
					});
					// The pager does not report its first page, so its caption is set here.
					showImageText(0);
					// With one image the indicator is hidden; with 3 it shows the position of the
					// current image out of 3.
					mPageIndicator.setVisibility(mImages.size() > 1 ? View.VISIBLE : View.GONE);
					getView().findViewById(R.id.gallery).setVisibility(View.VISIBLE);
				} else {
					getView().findViewById(R.id.gallery).setVisibility(View.GONE);
				}

				if (entity.getHasFactSheet()) {
					// The fact sheet path is relative to the text folder of the assets, e.g.
					// "/text/" plus the entity's fact sheet path.
					String path = AssetsUtils.getAssetsPath("/text/" + entity.getFactSheetPath());
					// Relative links and images in the fact sheet resolve against the text folder.
					String baseUrl = "file:///android_asset/" + AssetsUtils.getAssetsPath("/text/");
					String data = TextUtils.getTextFromAssets(getActivity(), path);
					// The HTML is loaded as a string with the asset folder as base, and an empty
					// history URL.
					webView.loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", "");
					webView.setVisibility(View.VISIBLE);
				} else {
					webView.setVisibility(View.GONE);
				}

			} catch (SQLException e) {
				L.e("EntityFragment", "error loading entity: " + e.getMessage(), e);
			}
		}

		/**
		 * Sets the caption (if image captions are on) and the "n of m" indicator for an image.
		 */
		private void showImageText(int position) {
			// position is a valid index, because this is called only with gallery pager positions
			// or with 0 once the list is known to be non-empty.
			String caption = mImages.get(position).getCaption();
			if (StringUtils.isEmpty(caption)) {
				// After this fallback the caption is empty only if the no_caption string is empty,
				// so the visibility below mostly depends on the config switch.
				caption = getResources().getString(R.string.no_caption);
			}
			if (LucidPlayerConfig.imagePagerCaptions() && StringUtils.isNotEmpty(caption)) {
				mCaption.setText(StringUtils.capitalise(caption));
				mCaption.setVisibility(View.VISIBLE);
			} else {
				mCaption.setVisibility(View.GONE);
			}
			// Positions count from 1 for display, e.g. position 0 of 3 images passes 1 and 3 to
			// the pager_position format.
			mPageIndicator.setText(String.format(getResources().getString(R.string.pager_position), position + 1, mImages.size()));
		}

		@Override
		public void onImageSelected(int position) {
			Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
			intent.putExtra("title", mName);
			// The extra needs an ArrayList of Parcelables, so the images are copied into a new
			// ArrayList.
			intent.putParcelableArrayListExtra("images", new ArrayList<EntityImage>(mImages));
			intent.putExtra("index", position);
			startActivity(intent);
		}

		/** The entity's pictures, shown with StateFragment's image page */
		private class ImagePagerAdapter extends FragmentPagerAdapter {

			public ImagePagerAdapter(FragmentManager fm) {
				super(fm);
			}

			@Override
			public Fragment getItem(int position) {
				// Each page shows one image from the images folder, found by that image's
				// filename.
				return StateFragment.ImageFragment.newInstance(AssetsUtils.getAssetsPath("/images/" + mImages.get(position).getFilename()));
			}

			@Override
			public int getCount() {
				return mImages.size();
			}
		}
	}

}
