/*
 * Displays one state of the key: its name, a selection checkbox, an optional image gallery and an
 * optional HTML fact sheet. newInstance stores the state id in the arguments bundle, onCreate
 * reads it back (-1 when absent), and onActivityCreated loads the state and its images through the
 * getHelper() DAOs and binds the views. The gallery pager shows one ImageFragment per image,
 * ImagePageListener keeps the caption and position indicator in step with the current page, and
 * ImageGestureListener turns a single tap into onImageSelected, which opens ImageViewerActivity.
 * Image and fact sheet asset paths are prefixed with the selected key's media path, or with its
 * name when that path is empty.
 */
package com.belbeza.lucid.mobile.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.LucidPlayerConfig;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoader;
import com.belbeza.lucid.mobile.app.listener.ImageSelectionListener;
import com.belbeza.lucid.mobile.app.listener.StateSelectionListener;
import com.belbeza.lucid.mobile.app.model.Key;
import com.belbeza.lucid.mobile.app.tools.LucidFragment;
import com.belbeza.lucid.mobile.app.utils.DrawableUtils;
import com.belbeza.lucid.mobile.app.utils.TextUtils;
import com.belbeza.lucid.mobile.app.widget.StateCheckBox;
import com.belbeza.lucid.mobile.core.model.Image;
import com.belbeza.lucid.mobile.core.model.State;
import com.belbeza.lucid.mobile.core.model.StateImage;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class StateFragment extends LucidFragment implements ImageSelectionListener {

	/**
	 * Bundle key shared by newInstance, which writes the id, and onCreate, which reads it.
	 */
	private static final String STATE_ID_KEY = "state_id";
	
	// Image gallery pager
	private ViewPager mPager;
	private ImagePagerAdapter mPagerAdapter;
	private ImagePageListener mPageListener;
	private TextView mCaption;
	private TextView mPageIndicator;
	
	// The web view
	private WebView mWebView;
	
	// The state checkbox
	private StateCheckBox mCheckBox;

	private TextView mStateName;
	
	// The state selection listener
	protected StateSelectionListener mStateSelectionListener;
	
	/**
	 * Set in onActivityCreated, as an empty list when the state has no images; the adapter and the
	 * page listener both read it, so it must be set before either is installed.
	 */
	private List<StateImage> mImages;
	
	// Gesture listener for detecting single taps so that image can be expanded
	// in an image viewer
	private ImageGestureListener mGestureListener;
	
	/**
	 * -1 means no id was passed; getState then returns null without querying.
	 */
	private int mStateId;
	
	/**
	 * Static factory method.
	 *
	 * @param stateId The id of the displayed state.
	 */
	static StateFragment newInstance(int stateId) {
		Bundle args = new Bundle();
		args.putInt(STATE_ID_KEY, stateId);
		StateFragment fragment = new StateFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Constructor
	 */
	public StateFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing arguments bundle leaves the id at -1, which gives a blank page.
		mStateId = getArguments() != null ? getArguments().getInt(STATE_ID_KEY) : -1;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.state_fragment, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        // If the host does not implement StateSelectionListener, the field stays null and null is
        // handed to the checkbox.
        if (activity instanceof com.belbeza.lucid.mobile.app.listener.StateSelectionListener) {
        	mStateSelectionListener = (StateSelectionListener) activity;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mPager = (ViewPager) getView().findViewById(R.id.pager);
		mCaption = (TextView) getView().findViewById(R.id.caption);
		mPageIndicator = (TextView) getView().findViewById(R.id.page_indicator);
		mStateName = (TextView) getView().findViewById(R.id.state_name);
		mCheckBox = (StateCheckBox) getView().findViewById(R.id.check_box);
		mWebView = (WebView) getView().findViewById(R.id.web_view);
        mWebView.setHorizontalScrollBarEnabled(false);
        
		// Only SQLException is caught here.
		try {
			// Get the state; the page stays blank if it is not in the key or failed to load
			State state = getState();
			// Returning here leaves every view as the layout inflated it.
			if (state == null) {
				return;
			}
			
			if (state.getHasImages()) {
				// Get the cached images for this state from the database
				mImages = getHelper().getStateImageDao().getImagesForState(mStateId);
				
				// Set up the single tap detector
				mGestureListener = new ImageGestureListener();
				// Declared final so the anonymous touch listener below can capture it.
				final GestureDetector gestureDetector = new GestureDetector(getActivity(), mGestureListener);

				mPagerAdapter = new ImagePagerAdapter(getChildFragmentManager());
		        mPager.setAdapter(mPagerAdapter);
		        // Keeps one page on each side of the current one attached.
		        mPager.setOffscreenPageLimit(1);
		        mPager.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Every touch on the pager goes to the gesture detector first; the pager
						// runs its own handling only when the detector returns false.
						return gestureDetector.onTouchEvent(event);
					}
		        });
		        // The caption area stays hidden when no image has caption text.
		        mCaption.setVisibility(hasCaptions() ? View.VISIBLE : View.GONE);
				mPageListener = new ImagePageListener();
				// Called directly for page 0 so the caption and indicator are filled before the
				// user swipes.
				mPageListener.onPageSelected(0);
				mPager.setOnPageChangeListener(mPageListener);
				// The indicator is shown only when there is more than one image to page through.
				mPageIndicator.setVisibility((mImages.size() > 1) ? View.VISIBLE : View.GONE);
				getView().findViewById(R.id.gallery).setVisibility(View.VISIBLE);
			} else {
				mImages = new ArrayList<StateImage>();
		        // With no images, the pager is detached from any adapter and the whole gallery is
		        // hidden.
		        mPager.setAdapter(null);
				getView().findViewById(R.id.gallery).setVisibility(View.GONE);
			}
			
	        mStateName.setText(state.getName());
	        
	        mCheckBox.setStateId(state.getId());
	        mCheckBox.setStateSelectionListener(mStateSelectionListener);
	        // The checkbox starts from the current selection held by the PlayerKey.
	        mCheckBox.setChecked(isStateSelected(state.getId()));
	
	        if (state.getHasFactSheet()) {
	        	String path = getAssetsPath("/text/" + state.getFactSheetPath());
	        	String baseUrl = "file:///android_asset/" + getAssetsPath("/text/");
	    		String data = TextUtils.getTextFromAssets(getActivity(), path);
	        	mWebView.loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", "");
		        mWebView.setVisibility(View.VISIBLE);
	        } else {
				// Just don't show the web view if there's no fact sheet
		        mWebView.setVisibility(View.GONE);
	        }
				
		} catch (SQLException e) {
			L.e("StateFragment", "error loading state: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Returns true at the first image with a non-empty caption; a null or empty list gives false.
	 */
	private boolean hasCaptions() {
		if (mImages != null) {
			for (Image image : mImages) {
				if (StringUtils.isNotEmpty(image.getCaption())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns null both for the -1 id and when the query throws, which is logged; the caller shows
	 * a blank page in either case.
	 */
	private State getState() {
		State state = null;
		try {
			if (mStateId != -1) {
				state = getHelper().getStateDao().getState(mStateId);
			}
		} catch (SQLException e) {
			L.e("StateFragment", "error getting state: " + e.getMessage(), e);
		}
		return state;
	}

	/**
	 * An SQLException is swallowed and the result is null.
	 */
	private String getFeatureName(int featureId) {
		String name = null;  
		try {
			name = getHelper().getFeatureDao().getFeatureName(featureId);
		} catch (SQLException e) {
		}
		return name;
	}
	
	/**
	 * Returns null if the query fails; the result is the title passed to the image viewer.
	 */
	private String getStateName(int stateId) {
		String name = null;  
		try {
			name = getHelper().getStateDao().getStateName(stateId);
		} catch (SQLException e) {
		}
		return name;
	}

	private String getAssetsPath(String path) {
		return getMediaPath().concat(path); 
	}

	/**
	 * @return the media path of the selected key, or its name if no media path is set
	 */
	private String getMediaPath() {
		// Uses the key currently selected in the LucidPlayer singleton, so all asset paths follow
		// whichever key is active.
		Key key = LucidPlayer.getInstance().getSelectedKey();
		String path = key.getMediaPath();
		if (StringUtils.isEmpty(path)) {
			path = key.getName();
		}
		return path;
	}
	
	private boolean isStateSelected(int stateId) {
		return getPlayerKey().isStateSelected(stateId);
	}
	
    /** The pager adapter, which provides the pages for image slide show */
    public class ImagePagerAdapter extends FragmentPagerAdapter {

        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	L.d("ImagePagerAdapter", "getItem, pos: " + position);
			ImageFragment imageFragment = null;
			// A position past the end of mImages returns null instead of throwing.
			if (position < mImages.size()) {
				Image image = mImages.get(position);
				// With media path "keyA" and file "x.jpg", the path is "keyA/images/x.jpg".
				String path = getAssetsPath("/images/" + image.getFilename());
				imageFragment = ImageFragment.newInstance(path);
        	}
            return imageFragment;
        }

        @Override
        public int getCount() {
            // The page count is the number of images, so mImages must be set before the adapter is
            // attached.
            return (mImages.size() > 0) ? mImages.size() : 0;
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
        	return super.instantiateItem(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        	super.destroyItem(container, position, object);
        }
    }

	@Override
	public void onImageSelected(int position) {
		Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
		intent.putExtra("title", getStateName(mStateId));
		// The list is copied into an ArrayList because the parcelable extra requires that type,
		// and the viewer receives the full list plus the starting index.
		intent.putParcelableArrayListExtra("images", new ArrayList<StateImage>(mImages));
		intent.putExtra("index", position);
		startActivity(intent);
	}

    /**
     * Instantiate the detail view for each image in the collection.
     */
    public static class ImageFragment extends Fragment {

		// The path to the image asset to display in the pager
		private String mPath;
		
		/**
		 * The path travels in the arguments bundle, so it is still available when the fragment
		 * manager re-creates the fragment.
		 */
		static ImageFragment newInstance(String path) {
			Bundle args = new Bundle();
			args.putString("path", path);
			ImageFragment fragment = new ImageFragment();
			fragment.setArguments(args);
			return fragment;
		}

		public ImageFragment() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (getArguments() != null) {
				mPath = getArguments().getString("path");
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.image_gallery_fragment, container, false);
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			ImageView imageView = (ImageView) getView().findViewById(R.id.image_view);
			if (mPath != null) {
				// The size limit is 150 passed through DrawableUtils.getDensityPixels, so the
				// result scales with screen density.
				int maxDimen = DrawableUtils.getDensityPixels(getActivity(), 150);
	    		ImageLoader.getInstance().loadImage(mPath, imageView, maxDimen);
			} else {
				// Without a path, the view is cleared rather than left showing a previous image.
				imageView.setImageDrawable(null);
			}
		}
	
    }
	
	
	/**
	 * The constructor and the field initialisers touch mCaption and mPageIndicator, so the
	 * listener must be created after those views are found in onActivityCreated.
	 */
	public class ImagePageListener extends ViewPager.SimpleOnPageChangeListener {

		// Captions can be turned on/off via LucidPlayerConfig.
		private boolean mShowImageCaptions = LucidPlayerConfig.imagePagerCaptions();
		private boolean mShowPageIndicator = true;
		
		public ImagePageListener() {
			if (!mShowImageCaptions) mCaption.setVisibility(View.GONE);
			if (!mShowPageIndicator) mPageIndicator.setVisibility(View.GONE);
		}

		@Override
		public void onPageSelected(int position) {
			if (mShowImageCaptions) {
				StateImage image = mImages.get(position);
	    		String caption = image.getCaption();
	    		// An empty caption falls back to R.string.no_caption; if that string is also
	    		// empty, the caption view is hidden.
	    		if (StringUtils.isEmpty(caption)) {
	    			caption = getResources().getString(R.string.no_caption);
	    		}
	    		if (StringUtils.isNotEmpty(caption)) {
	    			mCaption.setText(StringUtils.capitalise(caption));
	    			mCaption.setVisibility(View.VISIBLE);
	    		} else {
	    			mCaption.setVisibility(View.GONE);
	    		}
			}
    		if (mShowPageIndicator) {
    			// Positions are 0-based, so the first of 3 images is formatted with 1 and 3.
    			String pageIndicatorText = String.format(getResources().getString(R.string.pager_position), position + 1, mImages.size());
    			mPageIndicator.setText(pageIndicatorText);
    		}
		}
	
	}

	
	public class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// The viewer opens at the pager's current page, whatever point on it was tapped.
			int position = mPager.getCurrentItem();
			onImageSelected(position);
			return true;
		}

	    /**
	     * Returning true reports the down event as handled, so the pager's touch listener consumes
	     * it.
	     */
	    @Override
	    public boolean onDown(MotionEvent e) {
	    	// Keep the parent views from intercepting the pager's touch events
	    	mPager.getParent().requestDisallowInterceptTouchEvent(true);
	        return true;
	    }

	}
	

}
