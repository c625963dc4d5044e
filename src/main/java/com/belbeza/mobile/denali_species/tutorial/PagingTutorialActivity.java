/*
 * Shows a multi-page tutorial described by an asset file, with one swipeable page per step and the
 * action bar title following the selected step. onCreate reads the title and filename extras,
 * falling back to string resources, then parses the file into mTutorial before the adapter is
 * attached, because the adapter's count and pages read mTutorial. If parsing fails, mTutorial
 * stays null and the pager shows no pages. Each page is a TutorialFragment that renders one HTML
 * asset in a WebView.
 */
package com.belbeza.mobile.denali_species.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.app.utils.TextUtils;
import com.belbeza.lucid.mobile.core.utils.FilenameUtils;
import com.belbeza.lucid.mobile.core.utils.IOUtils;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;
import com.belbeza.mobile.denali_species.R;
import com.belbeza.mobile.denali_species.tutorial.io.TutorialParser;
import com.belbeza.mobile.denali_species.tutorial.model.Tutorial;

import java.io.IOException;
import java.io.InputStream;

public class PagingTutorialActivity extends LucidActivity {

    private final String LOG_TAG = "TutorialActivity";

    private Tutorial mTutorial;
    private String mTitle;
    private String mFilename;

    private ViewPager mViewPager;
    private TutorialPagerAdapter mPagerAdapter;
    private TutorialPageChangeListener mPageChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tutorial_main);

        // Get activity parameters
        mTitle = getIntent().getStringExtra("_title");
        // A missing or empty extra falls back to the resource value, so mTitle and mFilename are
        // always non-empty after these checks.
        if (StringUtils.isEmpty(mTitle)) {
            mTitle = getString(R.string.tutorial_title);
        }
        mFilename = getIntent().getStringExtra("_filename");
        if (StringUtils.isEmpty(mFilename)) {
            mFilename = getString(R.string.tutorial_filename);
        }

        // Parse tutorial file
        parseTutorial(mFilename);

        // Create the adapter that will return a fragment for each tutorial step.
        mPagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
        mPageChangeListener = new TutorialPageChangeListener();

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(mPageChangeListener);
        // Up to two pages on each side of the current one are kept alive, so nearby WebViews are
        // not rebuilt on every swipe.
        mViewPager.setOffscreenPageLimit(2);

        // Hide up navigation on the action bar
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);

        // Set initial data
        mPageChangeListener.onPageSelected(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Only the done button closes the activity; any other view passed here is ignored.
     */
    public void onButtonClick(View view) {
        if (view.getId() == R.id.button_done) {
            finish();
        }
    }

    /**
     * Opens the named asset and parses it into mTutorial. On an IOException only a warning is
     * logged and mTutorial keeps its previous value, which is null on first creation. The stream
     * is closed in finally whether or not parsing succeeded.
     */
    private void parseTutorial(String filename) {
        InputStream is = null;
        try {
            // Parse tutorial file
            is = getAssets().open(filename);
            mTutorial = new TutorialParser().parse(is);
        } catch (IOException ioe) {
            L.w(LOG_TAG, "exception parsing tutorial: " + ioe.getMessage());
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    //region Tutorial Fragment class

    /**
     * A fragment that displays one tutorial step's HTML page from the assets.
     */
    public static class TutorialFragment extends Fragment {

        public static final String PATH = "_path";
        private String mPath;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The path comes from the arguments Bundle that TutorialPagerAdapter.getItem builds.
            mPath = getArguments().getString(PATH);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.tutorial_fragment, container, false);
            WebView webView = (WebView) rootView.findViewById(R.id.web_view);
            if (webView != null) {

                // Don't have horizontal scrollbar
                webView.setHorizontalScrollBarEnabled(false);

                // Look for images relative to the tutorial file (getPath keeps the trailing "/")
                String basePath = FilenameUtils.getPath(mPath);
                String baseUrl = "file:///android_asset/" + basePath;

                // Set WebView content
                String data = TextUtils.getTextFromAssets(getActivity(), mPath);
                webView.loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", "");
            }
            return rootView;
        }
    }

    //endregion

    //region View pager classes

    private class TutorialPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {

            // Update the ActionBar title
            String title = null;
            // The bounds check keeps out-of-range positions and a null tutorial from reaching
            // getStepAt. Both those cases and a blank step title fall back to the activity title.
            if ((mTutorial != null) && (position < mTutorial.getStepCount())) {
                title = mTutorial.getStepAt(position).getTitle();
            }

            if (StringUtils.isBlank(title)) {
                title = mTitle;
            }

            // Update action bar
            getSupportActionBar().setTitle(title);
        }
    }

    public class TutorialPagerAdapter extends FragmentStatePagerAdapter {

        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // mTutorial is not null-checked here. getCount returns 0 when it is null, so the pager
            // requests no items in that case.
            String basePath = mTutorial.getBasePath();
            String path = mTutorial.getStepAt(position).getPath();

            // Create a Bundle with the input path
            final Bundle args = new Bundle();
            // For example, basePath "tutorial" and step path "step1.html" give
            // "tutorial/step1.html".
            args.putString(TutorialFragment.PATH, String.format("%s/%s", basePath, path));

            // Create and return fragment with a path
            Fragment f = new TutorialFragment();
            f.setArguments(args);
            return f;
        }

        @Override
        public int getCount() {
            return (mTutorial != null) ? mTutorial.getStepCount() : 0;
        }
    }

    //endregion
}
