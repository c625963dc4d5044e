/*
 * Shows one feature of the selected key: an optional swipeable image gallery, the feature's
 * display name, a decimal entry field for numeric features, and an optional HTML fact sheet read
 * from the key's media assets. onCreate loads the feature by the id in the launching intent and
 * builds each section, hiding those the feature lacks. Pressing Done in the number field starts a
 * background task that selects or unselects the feature on the player key behind a wait dialog,
 * and sets a flag returned to the caller on Back or Up. While resumed, entity discard and restore
 * events are shown as a custom toast.
 */
package com.belbeza.lucid.mobile.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.LucidPlayerConfig;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoader;
import com.belbeza.lucid.mobile.app.listener.ImageSelectionListener;
import com.belbeza.lucid.mobile.app.model.Key;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.app.utils.DrawableUtils;
import com.belbeza.lucid.mobile.app.utils.ResourceUtils;
import com.belbeza.lucid.mobile.app.utils.TextUtils;
import com.belbeza.lucid.mobile.core.event.AppEvent;
import com.belbeza.lucid.mobile.core.event.AppEventManager;
import com.belbeza.lucid.mobile.core.model.Feature;
import com.belbeza.lucid.mobile.core.model.FeatureImage;
import com.belbeza.lucid.mobile.core.model.Image;
import com.belbeza.lucid.mobile.core.model.NumericInput;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lint's locale warning is silenced for the whole class, which calls toLowerCase and String.format
 * without a Locale.
 */
@SuppressLint("DefaultLocale")
public class FeatureActivity extends LucidActivity implements AppEventManager.AppEventListener, ImageSelectionListener {

    private final String LOG_TAG = "FeatureActivity";

    /**
     * Intent extra keys read in onCreate; a missing feature id becomes -1, and a missing or empty
     * title falls back to the feature's name from the database.
     */
    public static final String FEATURE_ID_KEY = "feature_id";
    public static final String TITLE_KEY = "title";

    private ViewPager mPager;

    private TextView mItemName;
    private TextView mCaption;
    private TextView mPageIndicator;

    private WebView mWebView;

    private ImagePagerAdapter mPagerAdapter;
    private ImageGestureListener mGestureListener;
    private ImagePageListener mPageListener;

    /**
     * Images in gallery order. Features without images get an empty list instead, so the adapter,
     * page listener and image viewer can size against it without a null check.
     */
    private List<FeatureImage> mImages;

    private int mFeatureId;

    private String mTitle;

    /**
     * Becomes true once Done is pressed in the numeric field, whether that selected or unselected
     * the feature, and is handed back to the caller as the "_feature_selected" result extra.
     */
    private boolean mFeatureSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feature);

        mItemName = (TextView) findViewById(R.id.item_name);

        mPager = (ViewPager) findViewById(R.id.pager);
        mCaption = (TextView) findViewById(R.id.caption);
        mPageIndicator = (TextView) findViewById(R.id.page_indicator);

        View numericView = findViewById(R.id.numeric_view);
        EditText numericInput = (EditText) findViewById(R.id.numeric_input);

        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.setHorizontalScrollBarEnabled(false);

        mFeatureId = getIntent().getIntExtra(FEATURE_ID_KEY, -1);

        try {
            // An SQLException here skips all section setup below and leaves the views as inflated;
            // the action bar is still set up afterwards.
            Feature feature = getHelper().getFeatureDao().queryForId(mFeatureId);

            L.d(LOG_TAG, "feature: " + feature);

            // Handle features with images vs non-image features
            if (feature.getHasImages()) {
                mImages = getHelper().getFeatureImageDao().getImagesForFeature(mFeatureId);
                mGestureListener = new ImageGestureListener();

                // Pager touches are fed to this detector so that a confirmed single tap can open
                // the full-screen viewer.
                final GestureDetector gt = new GestureDetector(this, mGestureListener);

                mPagerAdapter = new ImagePagerAdapter(getSupportFragmentManager());

                mPager.setAdapter(mPagerAdapter);
                // Keeps one page on each side of the current one alive.
                mPager.setOffscreenPageLimit(1);
                mPager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent e) {
                        // Returning the detector's verdict decides whether the pager's own touch
                        // handling still runs for this event.
                        return gt.onTouchEvent(e);
                    }
                });

                // Shown only if at least one image has a non-empty caption; the page listener's
                // constructor hides it again when captions are turned off in the player config.
                mCaption.setVisibility(hasCaptions() ? View.VISIBLE : View.GONE);

                mPageListener = new ImagePageListener();
                // Called by hand for the first page because the listener is attached only
                // afterwards, so caption and indicator are filled in before any swipe.
                mPageListener.onPageSelected(0);

                mPager.setOnPageChangeListener(mPageListener);

                // A "1 of 1" indicator would add nothing, so it appears only for two or more
                // images.
                mPageIndicator.setVisibility(mImages.size() > 1 ? View.VISIBLE : View.GONE);

                findViewById(R.id.gallery).setVisibility(View.VISIBLE);
            } else {
                mImages = new ArrayList<FeatureImage>();

                mPager.setAdapter(null);

                findViewById(R.id.gallery).setVisibility(View.GONE);
            }

            // The list name, when present, is preferred over the plain feature name.
            if (StringUtils.isNotEmpty(feature.getListName())) {
                mItemName.setText(feature.getListName());
            } else {
                mItemName.setText(feature.getName());
            }

            // Numeric feature
            if (feature.getFeatureType() == 2) {

                TextView inputLabel = (TextView) findViewById(R.id.numeric_input_label);
                TextView unitsLabel = (TextView) findViewById(R.id.numeric_units_label);

                // Set the input label, with units if any
                if (StringUtils.isNotEmpty(feature.getUnits())) {
                    inputLabel.setText(getResources().getString(R.string.numeric_input_value_units, feature.getUnits()));
                } else {
                    inputLabel.setText(R.string.numeric_input_value);
                }

                // Hide the units label (this is now done using the input label)
                unitsLabel.setVisibility(View.GONE);

                // Decimal keyboard without the signed flag, so negative values cannot be typed.
                numericInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                // For an already selected feature the stored value is shown again; a NaN value
                // leaves the field blank.
                if (getPlayerKey().isFeatureSelected(mFeatureId)) {
                    NumericInput input = getPlayerKey().getFeatureInputValue(mFeatureId);
                    if (input != null && !Double.isNaN(input.getValue())) {
                        numericInput.setText(input.toString());
                    }
                }

                numericInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                        boolean result = false;
                        // Only the Done action is handled; any other action returns false and gets
                        // the default editor behaviour.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            String input = view.getText().toString();
                            L.d(LOG_TAG, "onEditorAction, input: " + input);
                            // Input is trimmed before parsing. Text that does not parse (NaN)
                            // is treated like an empty field below.
                            NumericInput numericInput = StringUtils.isNotBlank(input) ? parseInput(input.trim()) : null;
                            // Example: "12.50" parses to 12.5 with precision 2 and selects the
                            // feature; "abc" parses to NaN and unselects it instead.
                            if (numericInput != null && !Double.isNaN(numericInput.getValue())) {
                                new SelectFeatureTask(mFeatureId, numericInput).execute();
                            } else {
                                // Clearing the field (or text that is not a number) and pressing
                                // Done removes the feature's selection.
                                new UnselectFeatureTask(mFeatureId).execute();
                            }
                            result = true;
                            // Set in both branches, so the caller learns that the selection state
                            // may have changed.
                            mFeatureSelected = true;
                            // Focus moves to the surrounding container so the field loses it, and
                            // the soft keyboard is then closed.
                            findViewById(R.id.numeric_view).requestFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        return result;
                    }
                });
                numericInput.requestFocus();
                numericView.requestFocus();

            } else {
                // INVISIBLE rather than GONE, so the numeric area still takes up its space in the
                // layout.
                numericView.setVisibility(View.INVISIBLE);
            }


            if (feature.getHasFactSheet()) {
                // Open factsheet
                String path = getAssetsPath("/text/" + feature.getFactSheetPath());
                // Using the same folder as base URL lets relative links and images inside the HTML
                // resolve to files next to the fact sheet.
                String baseUrl = "file:///android_asset/" + getAssetsPath("/text/");
                String data = TextUtils.getTextFromAssets(this, path);

                mWebView.loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", "");
                mWebView.setVisibility(View.VISIBLE);
            } else {
                mWebView.setVisibility(View.GONE);
            }

        } catch (SQLException e) {
            L.e(LOG_TAG, "error loading feature: " + e.getMessage(), e);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // The title extra wins; when it is empty the database name is used, which is itself null
        // if that lookup fails.
        mTitle = getIntent().getExtras().getString(TITLE_KEY);
        if (StringUtils.isEmpty(mTitle)) {
            mTitle = getFeatureName(mFeatureId);
        }
        actionBar.setTitle(mTitle);

        if (LucidPlayerConfig.useCustomTypeFace()) {
            initActionBarTypeFace();
        }
        // Cleared after all setup, so only a Done press made after creation is reported.
        mFeatureSelected = false;
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        setActivityResult();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        // Handle item selection
        switch (item.getItemId()) {

            case android.R.id.home:
                // Up behaves like Back: the same result is set before finishing.
                setActivityResult();
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events are received only while the activity is in the foreground; onPause unregisters
        // this listener.
        getPlayerKey().registerEventListener(this, "entities_discarded");
        getPlayerKey().registerEventListener(this, "entities_restored");
    }

    @Override
    public void onPause() {
        super.onPause();
        getPlayerKey().unregisterEventListener(this);
    }

    @Override
    public void onImageSelected(int pos) {
        // The viewer receives the title, the whole image list as parcelable Image objects and the
        // start index, so it can page through the same images.
        Intent intent = new Intent(this, ImageViewerActivity.class);
        intent.putExtra("title", getFeatureName(mFeatureId));
        intent.putParcelableArrayListExtra("images", new ArrayList<Image>(mImages));
        intent.putExtra("index", pos);
        startActivity(intent);
    }

    @Override
    public void onEvent(String key, AppEvent e) {

        if ("entities_discarded".equals(key)) {

            // The event value is an Integer count, unboxed here.
            int count = (Integer) e.getValue();

            int numRemaining = getPlayerKey().getEntitiesRemainingCount();

            String type;
            // Plural only above one, so a count of 3 reads "entities" while 1 or 0 reads "entity".
            if (count > 1) {
                type = ResourceUtils.getString("entities");
            } else {
                type = ResourceUtils.getString("entity");
            }
            type = type.toLowerCase();

            // The format resource receives the count, the lower-cased word and how many entities
            // remain.
            String message = ResourceUtils.getString("status_entities_discarded", count, type, numRemaining);

            showToastMessage(message);

        } else if ("entities_restored".equals(key)) {

            int count = (Integer) e.getValue();

            int numRemaining = getPlayerKey().getEntitiesRemainingCount();

            String type;
            if (count > 1) {
                type = ResourceUtils.getString("entities");
            } else {
                type = ResourceUtils.getString("entity");
            }
            type = type.toLowerCase();

            String message = ResourceUtils.getString("status_entities_restored", count, type, numRemaining);

            showToastMessage(message);
        }
    }

    private void setActivityResult() {

        Intent data = new Intent();
        data.putExtra("_feature_selected", mFeatureSelected);

        // When the activity is embedded in a parent activity, the result is set on the parent
        // instead.
        if (getParent() != null) {
            getParent().setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_OK, data);
        }
    }

    private void showToastMessage(final String message) {
        showToastMessage(message, true);
    }

    private void showToastMessage(final String message, final boolean longDuration) {

        // runOnUiThread runs the code at once on the UI thread, or posts it there from any other
        // thread, so callers on any thread can show the toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.toast_layout,
                        (ViewGroup) findViewById(R.id.toast_layout_root));

                TextView textView = (TextView) layout.findViewById(R.id.text);
                textView.setText(message);

                Toast toast = new Toast(FeatureActivity.this);
                // Anchored at the bottom and raised 50 pixels.
                toast.setGravity(Gravity.BOTTOM, 0, 50);

                if (longDuration) {
                    toast.setDuration(Toast.LENGTH_LONG);
                } else {
                    toast.setDuration(Toast.LENGTH_SHORT);
                }

                toast.setView(layout);
                toast.show();
            }
        });
    }

    /**
     * Builds one ImageFragment per entry in mImages, each loading its file from the key's images
     * folder.
     */
    public class ImagePagerAdapter extends FragmentPagerAdapter {
        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {

            L.d("ImagePagerAdapter", "getItem, pos: " + pos);

            Fragment fragment = null;

            // Positions past the end of the list yield no fragment.
            if (pos < mImages.size()) {

                Image image = mImages.get(pos);
                String path = getAssetsPath("/images/" + image.getFilename());

                fragment = ImageFragment.newInstance(path);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Same as mImages.size(), since a size is never negative.
            return mImages.size() > 0 ? mImages.size() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int pos, Object object) {
            super.destroyItem(container, pos, object);
        }
    }

    /**
     * Static with the path in its arguments bundle, so the framework can recreate it and still
     * find the image.
     */
    public static class ImageFragment extends Fragment {

        private String mPath;

        static ImageFragment newInstance(String path) {
            Bundle args = new Bundle();
            args.putString("path", path);

            ImageFragment f = new ImageFragment();
            f.setArguments(args);

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Without arguments mPath stays null and onActivityCreated clears the image.
            if (getArguments() != null) {
                mPath = getArguments().getString("path");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.image_gallery_fragment, container, false);
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedState) {
            super.onActivityCreated(savedState);

            ImageView imageView = (ImageView) getView().findViewById(R.id.image_view);

            // Load image
            if (mPath != null) {
                // 150 is passed through DrawableUtils.getDensityPixels, and the result is given to
                // the loader as the target size.
                int dim = DrawableUtils.getDensityPixels(getActivity(), 150);
                ImageLoader.getInstance().loadImage(mPath, imageView, dim);
            } else {
                imageView.setImageDrawable(null);
            }
        }
    }

    public class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // A tap opens the viewer on the page currently shown.
            int pos = mPager.getCurrentItem();
            onImageSelected(pos);

            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Asks the pager's parent not to intercept the rest of this gesture; returning true
            // reports the down event as handled to the detector.
            mPager.getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
    }

    /**
     * Keeps the caption and the page indicator in step with the selected page.
     */
    public class ImagePageListener extends ViewPager.SimpleOnPageChangeListener {

        private boolean mShowImageCaptions;
        private boolean mShowPageIndicator;

        public ImagePageListener() {
            // Captions follow the player config, while the page indicator is always enabled.
            mShowImageCaptions = LucidPlayerConfig.imagePagerCaptions();
            mShowPageIndicator = true;

            if (!mShowImageCaptions) {
                mCaption.setVisibility(View.GONE);
            }

            if (!mShowPageIndicator) {
                mPageIndicator.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageSelected(int pos) {

            // Out-of-range positions, including any page selected while the list is empty, change
            // nothing.
            if (pos < 0 | pos >= mImages.size()) {
                // Ignore invalid positions
            } else {
                // Set the image caption
                if (mShowImageCaptions) {
                    String caption = mImages.get(pos).getCaption();
                    // An empty caption is replaced by the no_caption string, so the field is
                    // hidden below only if that string is empty too.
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
                    String pagerPos = String.format(getResources().getString(R.string.pager_position), pos + 1, mImages.size());
                    mPageIndicator.setText(pagerPos);
                }
            }
        }
    }

    /**
     * True as soon as one image has a non-empty caption; false for a null or empty list.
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
     * Returns null when the lookup throws an SQLException.
     */
    private String getFeatureName(int featureId) {

        String featureName = null;

        try {
            featureName = getHelper().getFeatureDao().getFeatureName(featureId);

        } catch (SQLException e) {
            // name stays null
        }
        return featureName;
    }

    private String getAssetsPath(String path) {
        return getMediaPath().concat(path);
    }

    /**
     * Asset paths start from the selected key's media path, or from the key's name if that path is
     * empty; for example, key name "K" with image "a.jpg" gives "K/images/a.jpg".
     */
    private String getMediaPath() {

        String path;
        Key key = LucidPlayer.getInstance().getSelectedKey();
        path = key.getMediaPath();
        if (StringUtils.isEmpty(path)) {
            path = key.getName();
        }
        return path;
    }

    /**
     * Returns the parsed value and the number of digits typed after the point, e.g. "3.140" gives
     * 3.14 with precision 3 and "7" gives precision 0. Text that does not parse gives NaN with
     * precision 0.
     */
    private NumericInput parseInput(String input) {
        double num = Double.NaN;
        int precision = 0;
        try {

            num = Double.parseDouble(input);

            // Determine precision
            int dec = input.indexOf(".");
            if (dec > 0) {
                precision = input.length() - (dec + 1);
                if (precision < 0) {
                    precision = 0;
                }
            }

        } catch (NumberFormatException ignore) {
        }
        return new NumericInput(num, precision);
    }

    /**
     * Shows a wait dialog on the UI thread, runs selectFeature on a background thread, and
     * dismisses the dialog when it ends or is cancelled. doInBackground always returns true.
     */
    private class SelectFeatureTask extends AsyncTask<Void, Void, Boolean> {

        private Integer mFeatureId;
        private NumericInput mInput;

        private AlertDialog mDialog;

        public SelectFeatureTask(Integer featureId, NumericInput input) {
            this.mFeatureId = featureId;
            this.mInput = input;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            getPlayerKey().selectFeature(getApplicationContext(), mFeatureId, mInput);
            return true;
        }

        @Override
        protected void onPreExecute() {

            String type = ResourceUtils.getString("feature");

            final AlertDialog.Builder builder = new AlertDialog.Builder(FeatureActivity.this);
            builder.setTitle(R.string.status_wait_title);
            builder.setMessage(ResourceUtils.getString("status_selecting_feature", type.toLowerCase()));
            mDialog = builder.create();

            // Touching outside the dialog does not dismiss it while the selection runs.
            mDialog.setCanceledOnTouchOutside(false);

            mDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            L.d(LOG_TAG, "onPostExecute...");
            onResult(result);
        }

        @Override
        protected void onCancelled(Boolean result) {
            L.d(LOG_TAG, "onCancelled...");
            onResult(result);
        }

        private void onResult(Boolean result) {

            L.d(LOG_TAG, "onResult, result: " + result);

            // Guards against dismissing a dialog that is already gone.
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    }

    /**
     * Same flow as SelectFeatureTask, but it calls unselectFeature and shows the unselecting
     * message.
     */
    private class UnselectFeatureTask extends AsyncTask<Void, Void, Boolean> {

        private Integer mFeatureId;

        private AlertDialog mDialog;

        public UnselectFeatureTask(Integer featureId) {
            this.mFeatureId = featureId;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            getPlayerKey().unselectFeature(getApplicationContext(), mFeatureId);
            return true;
        }

        @Override
        protected void onPreExecute() {

            String type = ResourceUtils.getString("feature");

            final AlertDialog.Builder builder = new AlertDialog.Builder(FeatureActivity.this);
            builder.setTitle(R.string.status_wait_title);
            builder.setMessage(ResourceUtils.getString("status_unselecting_feature", type.toLowerCase()));
            mDialog = builder.create();

            mDialog.setCanceledOnTouchOutside(false);

            mDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            L.d(LOG_TAG, "onPostExecute...");
            onResult(result);
        }

        @Override
        protected void onCancelled(Boolean result) {
            L.d(LOG_TAG, "onCancelled...");
            onResult(result);
        }

        private void onResult(Boolean result) {

            L.d(LOG_TAG, "onResult, result: " + result);

            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    }
}
