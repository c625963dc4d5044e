/*
 * Shows a page from the app's assets in a WebView, set up from intent extras, with optional back
 * navigation through the page history. onCreate picks the content path, falling back to a blank
 * page, and applies the JavaScript, overview and zoom settings. It then either reads the asset as
 * text and loads it with a folder base URL, or loads the asset URL directly. The back key and the
 * action bar's up button both check mBackNavigationEnabled, set in onCreate, before going back in
 * the WebView or leaving the activity.
 */
package com.belbeza.lucid.mobile.app;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.belbeza.lucid.mobile.LucidPlayerConfig;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.constants.Constants;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.app.utils.TextUtils;
import com.belbeza.lucid.mobile.core.utils.FilenameUtils;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

public class WebViewActivity extends LucidActivity implements Constants {

    private final String LOG_TAG = "WebViewActivity";

    private WebView mWebView;
    /**
     * Set from the "_back_navigation" extra; when false, both back and up leave the activity
     * instead of stepping through page history.
     */
    private boolean mBackNavigationEnabled;
    private boolean mBackFromNavigationBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview);
        String title = getIntent().getStringExtra("_title");
        String contentPath = getIntent().getStringExtra("_content_path");

        // A missing or empty path falls back to a blank page so the WebView always has something
        // to load.
        if (StringUtils.isEmpty(contentPath)) {
            contentPath = "resources/blank.htm";
        }

        L.i(LOG_TAG, "contentPath: " + contentPath);

        mWebView = (WebView) findViewById(R.id.web_view);

        if (mWebView != null) {
            mWebView.setHorizontalScrollBarEnabled(false);

            if (LucidPlayerConfig.webViewEnableJavascript()) {
                mWebView.getSettings().setJavaScriptEnabled(true);
            }

            if (getIntent().getBooleanExtra("_overview_mode", false)) {
                mWebView.getSettings().setLoadWithOverviewMode(true);
                mWebView.getSettings().setUseWideViewPort(true);
            }

            if (getIntent().getBooleanExtra("_zoom_enabled", false)) {
                mWebView.getSettings().setBuiltInZoomControls(true);
                mWebView.getSettings().setDisplayZoomControls(false);
            }

            String baseUrl = "file:///android_asset/";
            L.i(LOG_TAG, "baseUrl: " + baseUrl);

            // Defaults to true: the asset is read as text and loaded with a base URL so relative
            // references in the page resolve against its folder.
            if (getIntent().getBooleanExtra("_load_data", true)) {
                String basePath = getIntent().getStringExtra("_base_path");

                // Without an explicit base path, the folder is taken from the content path.
                if (StringUtils.isEmpty(basePath)) {
                    basePath = FilenameUtils.getPath(contentPath);
                }

                L.i(LOG_TAG, "basePath: " + basePath);

                if (StringUtils.isNotEmpty(basePath)) {
                    baseUrl = baseUrl.concat(basePath);

                    if (!baseUrl.endsWith("/")) {
                        baseUrl = baseUrl.concat("/");
                    }
                }

                String data = TextUtils.getTextFromAssets(this, contentPath);

                mWebView.loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", "");
            } else {
                String contentUrl = "file:///android_asset/" + contentPath;
                mWebView.loadUrl(contentUrl);
            }
        }

        mBackNavigationEnabled = getIntent().getBooleanExtra("_back_navigation", false);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        if (!StringUtils.isBlank(title)) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;

        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // The up button steps back in page history only when all three conditions hold; in
                // every other case it closes the activity.
                if (mBackNavigationEnabled && mBackFromNavigationBar && mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
                break;

            default:
                result = super.onOptionsItemSelected(menuItem);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // With back navigation enabled, the back key walks the WebView history first and leaves
        // the activity only when there is no earlier page.
        if (mBackNavigationEnabled && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
