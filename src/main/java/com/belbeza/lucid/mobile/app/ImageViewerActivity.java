/*
 * Shows a swipeable, zoomable gallery of images that the launching intent supplies, opening at a
 * requested page. The inner pager adapter builds each page from the activity's shared mImages and
 * mTitle fields. It loads each file from a path that getAssetsPath builds from the selected key,
 * and shows a caption and a "position of count" label. A single tap on any image calls back into
 * setFullScreen to toggle full-screen mode. That state lives in isFullScreen, is saved in
 * onSaveInstanceState and is restored at the end of onCreate after the activity is recreated.
 */
package com.belbeza.lucid.mobile.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.LucidPlayerConfig;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoader;
import com.belbeza.lucid.mobile.app.model.Key;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.app.ui.ZoomableImageView;
import com.belbeza.lucid.mobile.core.model.Image;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.util.List;

public class ImageViewerActivity extends LucidActivity {

    private final String LOG_TAG = ImageViewerActivity.class.getSimpleName();

    /**
     * Intent extra names that a launching caller fills in: the image list, an optional action bar
     * title and the starting page index.
     */
    public final static String KEY_IMAGES = "images";
    public final static String KEY_TITLE  = "title";
    public final static String KEY_INDEX  = "index";

    /**
     * Bundle key for the full-screen state kept across activity recreation.
     */
    private final static String FULL_SCREEN_KEY = "full_screen";

    private ViewPager mViewPager;
    private String mTitle;
    private List<Image> mImages;
    private int mIndex;
    private PagerAdapter mPagerAdapter;
    /**
     * Shared by setFullScreen, onSaveInstanceState and the adapter's tap handler, so it must
     * always match the window flag and the action bar visibility.
     */
    private boolean isFullScreen = false;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);

        // The extras bundle must be present; a missing index reads as 0, the first page.
        mTitle  = getIntent().getExtras().getString(KEY_TITLE);
        mImages = getIntent().getExtras().getParcelableArrayList(KEY_IMAGES);
        mIndex  = getIntent().getExtras().getInt(KEY_INDEX);

        if (StringUtils.isNotEmpty(mTitle)) {

            actionBar.setTitle(mTitle);
        }

        // The adapter must be created after mImages is read, because getCount and instantiateItem
        // use that field directly.
        mViewPager.setAdapter(mPagerAdapter = new ImagesPagerAdapter(this));

        // An out-of-range index is ignored; for example, index 5 with 3 images leaves the pager on
        // page 0.
        if (mIndex >= 0 && mIndex < mPagerAdapter.getCount()) {
            mViewPager.setCurrentItem(mIndex);
        }

        if (LucidPlayerConfig.useCustomTypeFace()) {
            initActionBarTypeFace();
        }

        // Only a recreated activity restores full-screen mode; a fresh launch keeps the default
        // non-full-screen window.
        if (savedInstanceState != null) {
            setFullScreen(savedInstanceState.getBoolean(FULL_SCREEN_KEY, false));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean(FULL_SCREEN_KEY, isFullScreen);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retValue;

        switch (item.getItemId()) {
            // The up arrow simply finishes this activity and returns to whatever screen launched
            // it.
            case android.R.id.home:
                finish();
                retValue = true;
                break;

            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }

        return retValue;
    }

    /**
     * Sets or clears FLAG_FULLSCREEN and hides or shows the action bar in step. The changed flags
     * take effect only once setAttributes writes them back to the window.
     */
    private void setFullScreen(boolean value) {

        L.d(LOG_TAG, "setFullScreen, value: " + value);

        isFullScreen = value;

        WindowManager.LayoutParams attrs = getWindow().getAttributes();

        if (isFullScreen) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getSupportActionBar().hide();
        } else {
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getSupportActionBar().show();
        }
        getWindow().setAttributes(attrs);
    }

    /**
     * Prepends the selected key's media path, or its name when the media path is empty, with no
     * separator added. For example, name "abc" and "/images/x.png" give "abc/images/x.png", so
     * callers pass paths that start with "/".
     */
    private String getAssetsPath(String path) {

        Key key = LucidPlayer.getInstance().getSelectedKey();

        String mediaPath = key.getMediaPath();

        if (StringUtils.isEmpty(mediaPath)) {
            mediaPath = key.getName();
        }

        return mediaPath.concat (path);
    }

    /**
     * {@link ViewPager} adapter implementation for the images.
     */
    private class ImagesPagerAdapter extends PagerAdapter
        implements ZoomableImageView.OnImageViewSingleTapListener {

        private Context mContext;

        /**
         * Constructor
         *
         * @param context
         */
        public ImagesPagerAdapter (Context context) {
            mContext = context;
        }

        /* (non-Javadoc)
         * @see android.support.v4.view.PagerAdapter#getCount()
         */
        @Override
        public int getCount() {

            // A missing image list yields zero pages instead of a null dereference.
            return mImages != null ? mImages.size() : 0;
        }

        /* (non-Javadoc)
         * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its inflated root view, so identity comparison is enough.
            return view == ((FrameLayout) object);
        }

        /* (non-Javadoc)
         * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.ViewGroup, int)
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View view = View.inflate(mContext, R.layout.image_viewer_page, null);

            ZoomableImageView imageView = (ZoomableImageView)view.findViewById(R.id.image_view);
            TextView imageCaption       = (TextView)view.findViewById(R.id.image_caption);
            TextView imagePosition      = (TextView)view.findViewById(R.id.image_position);

            // A null entry still produces a page, showing only the position label, with no image
            // or caption.
            Image image = mImages.get(position);

            if (image != null) {

                String path = getAssetsPath("/images/" + image.getFilename());

                ImageLoader.getInstance().loadImage(path, imageView);

                imageView.setSingleTapListener(this);

                String caption = image.getCaption();

                // When the image has no caption, it falls back to the title or the no-caption
                // string, depending on configuration.
                if (StringUtils.isEmpty(caption)) {
                    if (LucidPlayerConfig.useTitleAsImageCaption()) {
                        caption = mTitle;
                    } else {
                        caption = getString(R.string.no_caption);
                    }
                }

                // The title fallback may itself be empty, in which case the caption view is
                // hidden.
                if (StringUtils.isNotEmpty(caption)) {

                    imageCaption.setText(StringUtils.capitalise(caption));

                    imageCaption.setVisibility(View.VISIBLE);

                }  else {

                    imageCaption.setVisibility(View.GONE);
                }
            }

            // Positions are shown one-based; page 0 of 3 images is formatted with 1 and 3.
            String imagePos = String.format(getString(R.string.image_position), position + 1, getCount());
            imagePosition.setText(imagePos);

            ((ViewPager) container).addView(view, 0);

            // The returned view is the object that isViewFromObject and destroyItem later receive.
            return view;
        }

        /* (non-Javadoc)
         * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup, int, java.lang.Object)
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((FrameLayout) object);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onSingleTap() {
            // Every tap on any page flips the shared state, so tapping again restores the action
            // bar.
            setFullScreen (!isFullScreen);
        }
    }
}
