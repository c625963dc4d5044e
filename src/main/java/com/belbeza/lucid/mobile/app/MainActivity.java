/*
 * Runs the main screen of a key player: a three-page ViewPager for selected features, available
 * features and remaining entities, plus a navigation drawer. The drawer lists the keys, the three
 * views with live counts, and action rows chosen by the app configuration and the selected key's
 * flags. Between onResume and onPause the activity listens to the player key's events, which
 * refresh the drawer, show toasts and reset find best. Drawer clicks, menu items and fragment
 * clicks become page changes, dialogs and launches of other activities. Find best computes a list
 * of feature ids on a background task, steps through it on each request and discards it when the
 * selections, the key or a restart change.
 */
package com.belbeza.lucid.mobile.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.LucidPlayerConfig;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.constants.Constants;
import com.belbeza.lucid.mobile.app.drawer.ActionDrawerItem;
import com.belbeza.lucid.mobile.app.drawer.DividerDrawerItem;
import com.belbeza.lucid.mobile.app.drawer.DrawerItem;
import com.belbeza.lucid.mobile.app.drawer.DrawerListAdapter;
import com.belbeza.lucid.mobile.app.drawer.HeaderDrawerItem;
import com.belbeza.lucid.mobile.app.drawer.KeyDrawerItem;
import com.belbeza.lucid.mobile.app.drawer.ViewDrawerItem;
import com.belbeza.lucid.mobile.app.listener.ItemClickListener;
import com.belbeza.lucid.mobile.app.constants.Results;
import com.belbeza.lucid.mobile.app.model.Key;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.app.utils.ResourceUtils;
import com.belbeza.lucid.mobile.core.event.AppEvent;
import com.belbeza.lucid.mobile.core.event.AppEventManager;
import com.belbeza.lucid.mobile.core.model.ItemType;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;

/**
 * Implements ItemClickListener so page fragments can ask it to open a state or feature screen, and
 * AppEventListener so key events registered in onResume arrive at onEvent.
 */
public class MainActivity extends LucidActivity implements Constants, ItemClickListener,
        AppEventManager.AppEventListener {

    public static final int KEY_GROUP_ID = 100;

    // see pagerAdapter for page ordering...
    public static final int PAGE_COUNT = 3;
    /**
     * Pager positions. NavigationAdapter.getItem and instantiateItem both switch on these values,
     * so changing one moves which fragment class lives at that position and which weak reference
     * gets filled.
     */
    public static final int PAGE_SELECTIONS = 0;
    public static final int PAGE_FEATURES = 1;
    public static final int PAGE_ENTITIES = 2;

    // see drawer for view ordering...
    public static final int VIEW_FEATURES_AVAILABLE = 0;
    /**
     * Drawer view indices, which are ordered differently from the pages. getPageFromViewIndex maps
     * them, e.g. VIEW_FEATURES_AVAILABLE (0) to PAGE_FEATURES (1) and VIEW_FEATURES_SELECTED (1)
     * to PAGE_SELECTIONS (0).
     */
    public static final int VIEW_FEATURES_SELECTED = 1;
    public static final int VIEW_ENTITIES_REMAINING = 2;

    // navigation drawer
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    /**
     * Ties the action bar home indicator to the drawer; its open and close callbacks also swap the
     * action bar title.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    // page adapter
    private NavigationAdapter mNavAdapter;

    // view pager
    private ViewPager mViewPager;

    // page titles
    private SparseArray<String> mPageTitles;

    // page references
    private WeakReference<FeaturesAvailableFragment> mFeaturesFragmentRef;
    /**
     * Filled in NavigationAdapter.instantiateItem and null until the pager has instantiated that
     * page; get() returns null once the fragment has been collected. onBackPressed treats a null
     * fragment as not handling back.
     */
    private WeakReference<FeaturesChosenFragment> mSelectionsFragmentRef;
    private WeakReference<EntitiesRemainingFragment> mEntitiesFragmentRef;

    // drawer adapter
    private DrawerListAdapter mDrawerAdapter;

    // find best
    private boolean mInFindBest;
    /**
     * Feature ids returned by the key's findBest, visited in order by nextBest; null means the
     * list must be computed again on the next find best request.
     */
    private List<Integer> mBestList;
    /**
     * Index of the feature last shown from mBestList; -1 before the first, so the first nextBest
     * increments it to 0.
     */
    private int mBestPos;
    // the states selected when mBestList was worked out
    private Set<Integer> mBestStates;

    private final String LOG_TAG = "MainActivity";
    /**
     * Title of the current page, which the drawer toggle restores when the drawer closes after
     * onDrawerOpened replaced it with the status label.
     */
    private CharSequence mTitle;
    /**
     * Set from the launching intent or a settings result; onResume turns it into a key restart and
     * onRestartKey clears it.
     */
    private boolean mNeedsRestart;
    /**
     * Page shown on a fresh start, after a restart, and the page back returns to before exit is
     * offered; onCreate replaces it when LucidPlayerConfig.DEFAULT_VIEW_INDEX is not -1.
     */
    private int mDefaultPage = PAGE_FEATURES;

    public MainActivity() {
        super();
    }

    /**
     * Implemented by the page fragments that onBackPressed consults; returning true means the
     * fragment used the back press and the activity does nothing further with it.
     */
    public interface MainFragment {
        boolean onBackButtonPressed();
    }

    /**
     * Builds the pager and drawer, picks the start page, then acts on each start-up flag in the
     * launching intent, removing each extra after reading it so later reads of getIntent() find it
     * cleared.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // clear titles
        mPageTitles = new SparseArray<String>();

        // configure drawer...
        this.mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // attach pager adapter...
        this.mViewPager = (ViewPager) findViewById(R.id.view_pager);
        // With three pages, a limit of 2 keeps every page alive from any position, e.g. from page
        // 0 pages 1 and 2 stay instantiated, so all three fragment references get filled once the
        // pager lays out.
        this.mViewPager.setOffscreenPageLimit(2);

        this.mNavAdapter = new NavigationAdapter(this.getSupportFragmentManager());
        this.mViewPager.setAdapter(this.mNavAdapter);
        this.mViewPager.addOnPageChangeListener(new NativationListener());

        // configure drawer adapter...
        this.mDrawerAdapter = new DrawerListAdapter(this);
        // Key header and key rows appear only when there is more than one key. SelectKeyTask,
        // which runs only after a key row is clicked, relies on the header then being item 0.
        if (LucidPlayer.getInstance().getKeyCount() > 1) {
            this.mDrawerAdapter.add(new HeaderDrawerItem(this.getSelectedKey().getTitle()));
            for (Key key : LucidPlayer.getInstance().getKeys()) {
                this.mDrawerAdapter.add(new MainKeyDrawerItem(key.getId(), key.getTitle(), false));
            }
        }
        // Name and count are passed as null because MainViewDrawerItem computes both from the view
        // index on every call.
        this.mDrawerAdapter.add(new MainViewDrawerItem(VIEW_FEATURES_AVAILABLE, null, null));
        this.mDrawerAdapter.add(new MainViewDrawerItem(VIEW_FEATURES_SELECTED, null, null));
        this.mDrawerAdapter.add(new MainViewDrawerItem(VIEW_ENTITIES_REMAINING, null, null));
        // Action rows must stay at the tail of the adapter after this divider: SelectKeyTask
        // strips trailing action rows on a key switch and appends the new key's set again.
        this.mDrawerAdapter.add(new DividerDrawerItem());
        this.addActionDrawerItems();

        this.mDrawerList = (ListView) findViewById(R.id.left_drawer);
        this.mDrawerList.setAdapter(this.mDrawerAdapter);
        this.mDrawerList.setOnItemClickListener(new DrawerListListener());
        this.mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // enable action bar for drawer toggle
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // action bar toggle
        this.mDrawerToggle = new ActionBarDrawerToggle(this, this.mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                MainActivity.this.getSupportActionBar().setTitle(MainActivity.this.mTitle);
                MainActivity.this.supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                MainActivity.this.getSupportActionBar().setTitle(R.string.status);
                MainActivity.this.supportInvalidateOptionsMenu();
            }
        };

        this.mDrawerToggle.setDrawerIndicatorEnabled(true);
        this.mDrawerLayout.setDrawerListener(this.mDrawerToggle);

        // custom typeface support
        if (LucidPlayerConfig.useCustomTypeFace()) {
            this.initActionBarTypeFace();
        }

        // restore the saved view, otherwise use the default page
        int startPage = -1;
        int defaultView;
        // A saved view index is translated to a page. If the bundle has no savedView, getInt
        // returns 0, which maps to PAGE_FEATURES; an index with no page gives -1 and the default
        // page is used instead.
        if (savedInstanceState != null) {
            int lastView = savedInstanceState.getInt("savedView");
            startPage = this.getPageFromViewIndex(lastView);
        }
        // -1 in the configuration keeps PAGE_FEATURES as the default; any other value goes through
        // the view-to-page map, e.g. 2 makes PAGE_ENTITIES the default.
        if ((defaultView = LucidPlayerConfig.DEFAULT_VIEW_INDEX) != -1) {
            this.mDefaultPage = this.getPageFromViewIndex(defaultView);
        }
        this.mViewPager.setCurrentItem((startPage != -1) ? startPage : this.mDefaultPage);

        int keyId;
        Key key;

        // started from onStart()?
        if (this.getIntent().getBooleanExtra("_on_start", false)) {

            // reset flag
            this.getIntent().removeExtra("_on_start");
        }

        // key initialisation requested?
        if (this.getIntent().getBooleanExtra("_init_on_start", false)) {

            // reset flag
            this.getIntent().removeExtra("_init_on_start");

            // initialise a specific key?
            if ((keyId = this.getIntent().getIntExtra("_key_id", -1)) != -1) {
                // Both branches pass restartKey false, so only initialisation happens here; a
                // restart, if one is wanted, comes from the _result_needs_restart extra below and
                // is carried out in onResume.
                key = LucidPlayer.getInstance().getKeyById(keyId);
                this.doInitKey(key, false);
            } else {
                this.doInitKey(false);
            }
        }

        // show the welcome dialog?
        if (this.getIntent().getBooleanExtra("_welcome_on_start", false)) {

            // reset flag
            this.getIntent().removeExtra("_welcome_on_start");
            // Shows the welcome dialog, or only the optional warning dialog when the welcome is
            // turned off by config or by the user.
            this.doWelcome();
        }

        // key restart requested?
        if (this.getIntent().getBooleanExtra("_result_needs_restart", false)) {

            // reset flag
            this.getIntent().removeExtra("_result_needs_restart");

            // indicate a restart required
            this.mNeedsRestart = true;
        }

        // initialise find best machinery...
        this.resetBest();
    }

    /**
     * Registers the six key event names with this activity as listener, then checks the key state,
     * then drops a find-best list that no longer matches the selected states.
     */
    @Override
    public void onResume() {
        super.onResume();

        // register key listeners...
        this.getPlayerKey().registerEventListener(this, "init_key");
        this.getPlayerKey().registerEventListener(this, "restart_key");
        this.getPlayerKey().registerEventListener(this, "state_selected");
        this.getPlayerKey().registerEventListener(this, "feature_selected");
        this.getPlayerKey().registerEventListener(this, "entities_discarded");
        this.getPlayerKey().registerEventListener(this, "entities_restored");

        // An uninitialised key takes precedence over a pending restart: the dialog's single button
        // calls doInitKey(true), which initialises and then restarts, and the resulting
        // restart_key event leads onRestartKey to clear mNeedsRestart.
        if (!this.getPlayerKey().isInit()) {

            // ask the user to restart the key
            this.doInitAndRestartKey();
        } else if (this.mNeedsRestart) {
            // This restart posts "restart_key", which is handled by onRestartKey, and onRestartKey
            // clears mNeedsRestart. The listeners registered above must already be in place for
            // that to happen. It is posted to run once the pager has laid out the pages that
            // onRestartKey collapses; a recreated activity has none yet here.
            this.mViewPager.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.doRestartKey();
                }
            });
        }

        // states toggled while paused (state pager) leave the find best list stale
        if (this.mBestList != null && !this.getPlayerKey().getSelectedStateIdSet().equals(this.mBestStates)) {
            // Compared by set equality, not identity. E.g. a list built with states {3, 5} is
            // dropped when the selection is now {3, 5, 7}, so the next find best computes a new
            // list.
            this.resetBest();
        }

        // refresh the drawer list...
        this.mDrawerAdapter.notifyDataSetChanged();
    }

    /**
     * Key events fired while another activity is in front are not handled here after this, which
     * is why onResume re-checks the find-best states and refreshes the drawer counts.
     */
    @Override
    public void onPause() {

        // de-register key listeners...
        super.onPause();
        this.getPlayerKey().unregisterEventListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.main_menu, menu);

        // find best enabled state...
        MenuItem item = menu.findItem(R.id.action_find_best);
        // First visibility uses both the app switch and the key's flag; onPrepareOptionsMenu
        // recomputes it with the drawer state every time the menu is invalidated.
        if (item != null) {
            item.setVisible(this.isBestEnabled());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While the drawer is open, find best, restart and search are hidden; other menu items
        // keep whatever visibility they had.
        boolean drawerOpen = this.mDrawerLayout.isDrawerOpen(this.mDrawerList);
        MenuItem item = menu.findItem(R.id.action_find_best);
        if (item != null) {
            item.setVisible(this.isBestEnabled() && !drawerOpen);
        }
        item = menu.findItem(R.id.action_restart);
        if (item != null) {
            item.setVisible(!drawerOpen);
        }
        item = menu.findItem(R.id.action_search);
        if (item != null) {
            item.setVisible(!drawerOpen);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle gets the first chance at the item so the home button opens and closes
        // the drawer; ids not matched below fall through to the superclass.
        boolean result = false;

        // handled by the drawer toggle?
        if (this.mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // overflow menu...
        int itemId = item.getItemId();
        L.d(this.LOG_TAG, "onOptionsItemSelected, itemId: " + itemId);
        if (itemId == R.id.action_restart) {
            this.doRestart();
            return true;
        } else if (itemId == R.id.action_find_best) {
            this.doFindBest();
            return true;
        } else if (itemId == R.id.action_custom_search) {
            this.doCustomSearch();
            return true;
        } else if (itemId == R.id.action_settings) {
            // The result returns to onActivityResult under REQUEST_SETTINGS, where a restart
            // request only sets mNeedsRestart; the restart itself happens in the following
            // onResume.
            this.startActivityForResult(new Intent(this, SettingsActivity.class), Results.REQUEST_SETTINGS);
            return true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // sync the toggle state after onCreate() has finished
        this.mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle redraw its indicator for configuration changes that this activity
        // handles without being recreated.
        this.mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void setTitle(CharSequence title) {

        // Remembers the title so the drawer close handler can put it back.
        this.mTitle = title;
        this.getSupportActionBar().setTitle(this.mTitle);
    }

    /**
     * Back closes the drawer first, then offers the press to the current page's fragment, then
     * returns to the default page, and only on the default page reaches doBackPressed. E.g. on the
     * entities page with a fragment that declines, back moves to PAGE_FEATURES; a second back
     * there starts the exit path.
     */
    @Override
    public void onBackPressed() {

        // exit from drawer?
        if (this.mDrawerLayout.isDrawerOpen(this.mDrawerList)) {
            this.mDrawerLayout.closeDrawer(this.mDrawerList);
        } else {

            // let page processed?
            int curPos = this.mViewPager.getCurrentItem();
            MainFragment fragment = null;
            switch (curPos) {
                case PAGE_SELECTIONS:
                    fragment = this.mSelectionsFragmentRef.get();
                    break;
                case PAGE_FEATURES:
                    fragment = this.mFeaturesFragmentRef.get();
                    break;
                case PAGE_ENTITIES:
                    fragment = this.mEntitiesFragmentRef.get();
                    break;
                default:
                    break;
            }
            if (fragment == null || !fragment.onBackButtonPressed()) {

                // go back to the default page first
                if (curPos != this.mDefaultPage) {
                    this.mViewPager.setCurrentItem(this.mDefaultPage, true);
                } else {
                    this.doBackPressed();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // result from a feature?
        if (requestCode == Results.REQUEST_FEATURE) {
            // Only RESULT_OK results are read, so data is used only inside those branches. A
            // feature screen that added a selection returns _feature_selected, and the best list
            // built from the old selections is discarded.
            if (resultCode == RESULT_OK) {

                // selection added (need to re-calc 'best')...
                if ((data.getBooleanExtra("_feature_selected", false))) {

                    // reset find best machinery
                    this.resetBest();
                }
            }
        }

        // settings activity?
        else if (requestCode == Results.REQUEST_SETTINGS) {

            // was the activity's result OK?
            if (resultCode == RESULT_OK) {

                // did the user request a key restart?
                if (data.getBooleanExtra("_result_needs_restart", false)) {
                    L.d(this.LOG_TAG, "onActivityResult, settings needsRestart...");
                    // Only flagged here; the restart waits for onResume, where the key listeners
                    // are registered again.
                    this.mNeedsRestart = true;
                }
            }
        }
    }

    /**
     * States open a pager without expecting a result, so changes made there are detected by the
     * state check in onResume; features open for result so a new selection resets find best in
     * onActivityResult. E.g. FEATURE with id 42 starts FeatureActivity with feature_id 42 and the
     * current page title.
     */
    @Override
    public void itemClicked(byte itemType, int itemId) {

        if (itemType == ItemType.STATE) {

            // prepare intent
            Intent intent = new Intent(this, StatePagerActivity.class);
            intent.putExtra("selected_id", itemId);

            this.startActivity(intent);
        } else if (itemType == ItemType.FEATURE) {

            // prepare intent
            Intent intent = new Intent(this, FeatureActivity.class);
            intent.putExtra("feature_id", itemId);

            // pass on the fragment title...
            intent.putExtra("title", this.getPageTitle(this.getPageIndex()));

            // start feature activity and expect result...
            this.startActivityForResult(intent, Results.REQUEST_FEATURE);
        } else {
            L.w(this.LOG_TAG, "itemClicked, unexpected itemType: " + itemType);
        }
    }

    /**
     * Dispatches on the event name; every event, including unlisted names, ends by refreshing the
     * drawer so the counts that MainViewDrawerItem reads from the key are shown again.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void onEvent(String eventName, AppEvent event) {

        if ("init_key".equals(eventName)) {
            this.onInitKey();
        } else if ("restart_key".equals(eventName)) {

            this.onRestartKey();

            // Picks the singular word only for 0 or 1, e.g. 1 gives entity and 3 give entities;
            // the word is lower-cased and then formatted into status_key_restarted together with
            // the count.
            int entities = this.getPlayerKey().getEntitiesRemainingCount();
            String entitiesStr = entities > 1 ? ResourceUtils.getString("entities") : ResourceUtils.getString("entity");
            entitiesStr = entitiesStr.toLowerCase();
            String statusStr = ResourceUtils.getString("status_key_restarted", entities, entitiesStr);
            this.showToastMessage(statusStr);

        } else if ("state_selected".equals(eventName)) {
            // state selected
            this.resetBest();
        } else if ("feature_selected".equals(eventName)) {
            // feature selected
            this.resetBest();
        } else if ("entities_discarded".equals(eventName)) {
            // The event value is the number of entities just discarded, unboxed from Integer; the
            // message also carries the remaining count read from the key at this point. E.g. 4
            // discarded with 6 left formats 4, entities, 6.
            int entitiesDiscarded = (Integer) event.getValue();
            int count = this.getPlayerKey().getEntitiesRemainingCount();
            String entitiesStr = entitiesDiscarded > 1 ? ResourceUtils.getString("entities") : ResourceUtils.getString("entity");
            entitiesStr = entitiesStr.toLowerCase();
            String statusStr = ResourceUtils.getString("status_entities_discarded", entitiesDiscarded, entitiesStr, count);
            this.showToastMessage(statusStr);
        } else if ("entities_restored".equals(eventName)) {
            // Mirrors the discarded case with the number restored and the status_entities_restored
            // message, e.g. 1 restored with 7 remaining formats 1, entity, 7.
            int entitiesRestored = (Integer) event.getValue();
            int count = this.getPlayerKey().getEntitiesRemainingCount();
            String entitiesStr = entitiesRestored > 1 ? ResourceUtils.getString("entities") : ResourceUtils.getString("entity");
            entitiesStr = entitiesStr.toLowerCase();
            String statusStr = ResourceUtils.getString("status_entities_restored", entitiesRestored, entitiesStr, count);
            this.showToastMessage(statusStr);
        }
        // refresh counts...
        this.mDrawerAdapter.notifyDataSetChanged();
    }

    // ------------------------------------------------------------------------
    // Private classes...
    private class NativationListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int position) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Fires for swipes and for setCurrentItem calls in this class, so the action bar
            // follows the newly selected page, using a title stored by setPageTitle when there is
            // one.
            MainActivity.this.setTitle(MainActivity.this.getPageTitle(position));
        }
    }

    /**
     * FragmentPagerAdapter may restore existing fragments from the FragmentManager instead of
     * calling getItem, so the activity records its fragment references in instantiateItem, which
     * sees both cases.
     */
    private class NavigationAdapter extends FragmentPagerAdapter {

        public NavigationAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Called only when no fragment exists yet for the position; a position outside the
            // three pages yields null.
            Fragment fragment = null;
            switch (position) {
                case PAGE_SELECTIONS:
                    fragment = new FeaturesChosenFragment();
                    break;
                case PAGE_FEATURES:
                    fragment = new FeaturesAvailableFragment();
                    break;
                case PAGE_ENTITIES:
                    fragment = new EntitiesRemainingFragment();
                    break;
                default:
                    break;
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each cast matches the class that getItem builds for the same position, so a restored
            // fragment at that position is also of that class.
            Object item = super.instantiateItem(container, position);
            switch (position) {
                case PAGE_FEATURES:
                    MainActivity.this.mFeaturesFragmentRef = new WeakReference<FeaturesAvailableFragment>(
                            (FeaturesAvailableFragment) item);
                    break;
                case PAGE_ENTITIES:
                    MainActivity.this.mEntitiesFragmentRef = new WeakReference<EntitiesRemainingFragment>(
                            (EntitiesRemainingFragment) item);
                    break;
                case PAGE_SELECTIONS:
                    MainActivity.this.mSelectionsFragmentRef = new WeakReference<FeaturesChosenFragment>(
                            (FeaturesChosenFragment) item);
                    break;
                default:
                    break;
            }
            return item;
        }

        @Override
        public int getCount() {
            // Three pages, matching the PAGE_ constants 0 to 2.
            return PAGE_COUNT;
        }
    }

    /**
     * Handles drawer rows by view type: view rows switch page, key rows start a key switch, action
     * rows dispatch by name ignoring case. Headers, dividers and unknown action names only close
     * the drawer, which the finally block does even when a handler throws.
     */
    private class DrawerListListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

            try {

                // get the drawer item...
                DrawerItem item = MainActivity.this.mDrawerAdapter.getItem(pos);

                // view index clicked?
                if (item.getViewType() == DrawerItem.VIEW_TYPE_VIEW) {
                    int viewIndex = ((ViewDrawerItem) item).getViewIndex();
                    int pageIndex = MainActivity.this.getPageFromViewIndex(viewIndex);
                    L.d(MainActivity.this.LOG_TAG, "drawer.onItemClick, pageIndex: " + pageIndex);

                    int curPos = MainActivity.this.mViewPager.getCurrentItem();
                    // Skipping the call for the current page avoids redundant work; a real change
                    // fires NativationListener and so updates the title.
                    if (curPos != pageIndex) {
                        MainActivity.this.mViewPager.setCurrentItem(pageIndex);
                    }
                }

                // key item clicked?
                else if (item.getViewType() == DrawerItem.VIEW_TYPE_KEY) {
                    int keyId = ((KeyDrawerItem) item).getKeyId();
                    L.d(MainActivity.this.LOG_TAG, "drawer.onItemClick, key: " + keyId);
                    // The key switch completes later in SelectKeyTask, after the drawer has
                    // already closed.
                    MainActivity.this.selectKey(keyId);
                }

                // action click?
                else if (item.getViewType() == DrawerItem.VIEW_TYPE_ACTION) {
                    String actionName = ((ActionDrawerItem) item).getName();
                    L.d(MainActivity.this.LOG_TAG, "drawer.onItemClick, actionName: " + actionName);
                    if ("restart".equalsIgnoreCase(actionName)) {
                        MainActivity.this.doRestart();
                    } else if ("find_best".equalsIgnoreCase(actionName)) {
                        MainActivity.this.doFindBest();
                    } else if ("home".equalsIgnoreCase(actionName)) {
                        MainActivity.this.doBackPressed();
                    } else if ("about".equalsIgnoreCase(actionName)) {
                        MainActivity.this.doAbout();
                    } else if ("differences".equalsIgnoreCase(actionName)) {
                        MainActivity.this.doDifferences();
                    } else if ("glossary".equalsIgnoreCase(actionName)) {
                        MainActivity.this.doGlossary();
                    } else if ("howto".equalsIgnoreCase(actionName)) {
                        MainActivity.this.doHowto();
                    } else if ("tutorial".equalsIgnoreCase(actionName)) {
                        MainActivity.this.doTutorial();
                    }
                }
            } finally {

                // close drawer in all cases...
                MainActivity.this.mDrawerLayout.closeDrawer(MainActivity.this.mDrawerList);
            }
        }
    }

    /**
     * isChecked ignores the flag given to the constructor and compares with the player's selected
     * key on each call, so after a switch only the new key's row reports checked once the list
     * redraws.
     */
    private class MainKeyDrawerItem extends KeyDrawerItem {

        public MainKeyDrawerItem(int keyId, String name, boolean checked) {
            super(keyId, name, checked);
        }

        @Override
        public boolean isChecked() {
            return MainActivity.this.getSelectedKey().getId() == this.getKeyId();
        }
    }

    /**
     * Name and count are computed from the view index on every call instead of stored, so
     * notifyDataSetChanged is enough to show new counts.
     */
    private class MainViewDrawerItem extends ViewDrawerItem {

        public MainViewDrawerItem(int viewIndex, String name, String count) {
            super(viewIndex, name, count);
        }

        @Override
        public String getName() {
            return MainActivity.this.getViewName(this.getViewIndex());
        }

        @Override
        public String getCount() {
            return MainActivity.this.getViewCount(this.getViewIndex());
        }
    }

    /**
     * Checks the chosen key off the UI thread, then initialises it and renames the drawer header on
     * the UI thread: initKey fires "init_key" to listeners that change views.
     */
    private class SelectKeyTask extends AsyncTask<Key, Void, Boolean> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs the two in that
         * order, so the UI-thread read sees the key.
         */
        private Key mKey;

        @Override
        protected Boolean doInBackground(Key... keys) {

            Boolean result;

            // keys parameter provided correctly?
            if (keys.length != 1) {
                L.w(MainActivity.this.LOG_TAG, "selectKeyTask, keys.length != 1?");
                // Any count other than one key yields false, and onPostExecute then does nothing.
                result = false;
            } else {

                // attempt to init the new key...
                this.mKey = keys[0];
                result = true;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // key switched?
            if (result) {
                // Switches key without a restart, then renames the header; the cast of item 0
                // holds because header and key rows exist whenever a key row can be clicked.
                MainActivity.this.doInitKey(this.mKey, false);
                Key key = MainActivity.this.getSelectedKey();
                ((HeaderDrawerItem) MainActivity.this.mDrawerAdapter.getItem(0)).setName(key.getTitle());

                // the actions follow the new key's flags: drop the old key's, add the new key's
                DrawerListAdapter adapter = MainActivity.this.mDrawerAdapter;
                // Removes rows from the tail while they are actions, stopping at the divider added
                // in onCreate; e.g. home, restart and about at the end all go, then the new key's
                // flags decide which rows are appended. Invalidating the menu makes find best
                // visibility follow the new key too.
                while (adapter.getItem(adapter.getCount() - 1) instanceof ActionDrawerItem) {
                    adapter.remove(adapter.getItem(adapter.getCount() - 1));
                }
                MainActivity.this.addActionDrawerItems();
                MainActivity.this.supportInvalidateOptionsMenu();
            }
        }
    }

    // ------------------------------------------------------------------------
    // Support for page names
    public String getPageTitle(int position) {

        // updated title set explicitly?
        String title = mPageTitles.get(position);
        L.i(this.LOG_TAG, "title: " + title);
        // A title stored by setPageTitle is used unless null or empty; otherwise the default for
        // the position, and an unknown position is logged and gives an empty string.
        if (!StringUtils.isNotEmpty(title)) {

            // default titles...
            switch (position) {
                case PAGE_SELECTIONS:
                    title = ResourceUtils.getString("selections");
                    break;
                case PAGE_ENTITIES:
                    title = ResourceUtils.getString("entities");
                    break;
                case PAGE_FEATURES:
                    title = ResourceUtils.getString("features");
                    break;
                default:
                    L.w(this.LOG_TAG, "invalid page index? " + position);
                    title = "";
                    break;
            }
        }
        return title;
    }

    /**
     * Current pager position, also passed by itemClicked as the title source for FeatureActivity.
     */
    public int getPageIndex() {
        return this.mViewPager.getCurrentItem();
    }

    /**
     * Stores the title for the page and updates the action bar only if that page is showing; other
     * pages pick it up through NativationListener when selected.
     */
    public void setPageTitle(int position, String title) {

        this.mPageTitles.put(position, title);

        // update page header?
        if (position == this.getPageIndex()) {
            this.setTitle(this.getPageTitle(position));
        }
    }

    /**
     * Labels for the drawer's view rows; an unknown index gives an empty name.
     */
    private String getViewName(int index) {

        String name;
        switch (index) {
            case VIEW_FEATURES_AVAILABLE:
                name = ResourceUtils.getString("features_available");
                break;
            case VIEW_FEATURES_SELECTED:
                name = ResourceUtils.getString("features_selected");
                break;
            case VIEW_ENTITIES_REMAINING:
                name = ResourceUtils.getString("entities_remaining");
                break;
            default:
                name = "";
                break;
        }
        return name;
    }

    /**
     * Counts are read from the player key on each drawer refresh. E.g. 42 shows "42", 12000 shows
     * "9999+", an unknown index keeps 0 and shows "0", and a negative count shows an empty string.
     */
    private String getViewCount(int index) {

        int count = 0;
        switch (index) {
            case VIEW_FEATURES_AVAILABLE:
                count = this.getPlayerKey().getFeaturesAvailableCount();
                break;

            case VIEW_FEATURES_SELECTED:
                count = this.getPlayerKey().getFeaturesSelectedCount();
                break;

            case VIEW_ENTITIES_REMAINING:
                count = this.getPlayerKey().getEntitiesRemainingCount();
                break;

            default:
                break;
        }
        return count > 10000 ? "9999+" : (count >= 0 ? String.valueOf(count) : "");
    }

    /**
     * Maps drawer view order to pager order; anything else gives -1, which onCreate treats as no
     * page and falls back to mDefaultPage.
     */
    private int getPageFromViewIndex(int viewIndex) {
        int pageIndex;
        switch (viewIndex) {
            case VIEW_FEATURES_AVAILABLE:
                pageIndex = PAGE_FEATURES;
                break;
            case VIEW_FEATURES_SELECTED:
                pageIndex = PAGE_SELECTIONS;
                break;
            case VIEW_ENTITIES_REMAINING:
                pageIndex = PAGE_ENTITIES;
                break;

            default:
                pageIndex = -1;
                break;
        }
        return pageIndex;

    }

    /**
     * Adds the drawer's action items that the app configuration and the selected key enable.
     */
    private void addActionDrawerItems() {
        // The order of adds is the drawer order. Restart is always added, home depends on the app
        // having an intro page, and the rest need both the app switch and the selected key's flag.
        // Callers rely on every row being appended at the end of the adapter.
        if (LucidPlayerConfig.hasIntroPage()) {
            this.mDrawerAdapter.add(new ActionDrawerItem("home", R.drawable.ic_home2, R.string.home));
        }
        this.mDrawerAdapter.add(new ActionDrawerItem("restart", R.drawable.ic_restart2, R.string.restart));
        if (this.isBestEnabled()) {
            this.mDrawerAdapter.add(new ActionDrawerItem("find_best", R.drawable.ic_find_best2, R.string.find_best));
        }
        if (this.isDifferencesEnabled()) {
            this.mDrawerAdapter.add(new ActionDrawerItem("differences", R.drawable.ic_differences2,
                    R.string.differences));
        }
        if (this.isGlossaryEnabled()) {
            this.mDrawerAdapter.add(new ActionDrawerItem("glossary", R.drawable.ic_glossary, R.string.glossary));
        }
        if (this.isHowtoEnabled()) {
            this.mDrawerAdapter.add(new ActionDrawerItem("howto", R.drawable.ic_howto2, R.string.howto));
        }
        if (this.isTutorialEnabled()) {
            this.mDrawerAdapter.add(new ActionDrawerItem("tutorial", R.drawable.ic_tutorial2, R.string.tutorial));
        }
        if (this.isAboutEnabled()) {
            this.mDrawerAdapter.add(new ActionDrawerItem("about", R.drawable.ic_about2, R.string.about));
        }
    }

    private boolean isAboutEnabled() {
        // Each of these checks needs the app switch first and reads the key's flag only when it is
        // on; e.g. with the switch off the result is false without consulting the key.
        return LucidPlayerConfig.enableAbout() ? this.getSelectedKey().getEnableAbout() : false;
    }

    private boolean isBestEnabled() {
        return LucidPlayerConfig.enableBest() ? this.getSelectedKey().getEnableBest() : false;
    }

    private boolean isDifferencesEnabled() {
        return LucidPlayerConfig.enableDifferences() ? this.getSelectedKey().getEnableDifferences() : false;
    }

    private boolean isGlossaryEnabled() {
        return LucidPlayerConfig.enableGlossary() ? this.getSelectedKey().getEnableGlossary() : false;
    }

    private boolean isHowtoEnabled() {
        return LucidPlayerConfig.enableHowto() ? this.getSelectedKey().getEnableHowto() : false;
    }

    private boolean isTutorialEnabled() {
        return LucidPlayerConfig.enableTutorial() ? this.getSelectedKey().getEnableTutorial() : false;
    }

    private String getTutorialFilename() {
        // Empty when the tutorial is disabled, otherwise the selected key's tutorial path.
        return this.isTutorialEnabled() ? this.getSelectedKey().getTutorialPath() : "";
    }

    private void showToastMessage(String msg) {
        this.showToastMessage(msg, true);
    }

    /**
     * Inflates the custom toast layout, sets the text and places it at the bottom with a 50 pixel
     * vertical offset; longLength picks LENGTH_LONG, which the one-argument form always passes.
     */
    private void showToastMessage(String msg, boolean longLength) {

        View layout = this.getLayoutInflater().inflate(R.layout.toast_layout, (ViewGroup) this.findViewById(R.id.toast_layout_root));
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(msg);
        Toast toast = new Toast(this.getApplicationContext());
        toast.setGravity(Gravity.BOTTOM, 0, 50);

        if (longLength) {
            toast.setDuration(Toast.LENGTH_LONG);
        } else {
            toast.setDuration(Toast.LENGTH_SHORT);
        }

        toast.setView(layout);
        toast.show();
    }

    /**
     * Disabled by config or by the user's saved choice, only the optional warning dialog appears.
     * Otherwise the warning follows only after OK, which also saves the hide checkbox; the
     * tutorial button, offered when the tutorial is enabled, goes to the tutorial without the
     * warning or saving the checkbox.
     */
    public void doWelcome() {

        // config allows welcome dialog message?
        // - and user has not disabled welcome message?
        if (!LucidPlayerConfig.showWelcomeMessage() || LucidPlayer.getInstance().getHideWelcomeMessage()) {

            // do we show the warning dialog box?
            if (LucidPlayerConfig.showWarningDialog()) {
                this.doShowWarningDialog();
            }
            return;
        }

        // get the title and welcome message
        String title = ResourceUtils.getString("confirm_welcome_title");
        String message = ResourceUtils.getString("confirm_welcome_message");

        // configure the welcome dialog...
        final View view = View.inflate(this, R.layout.dialog_prompt_user, null);

        TextView textView = (TextView) view.findViewById(R.id.text_view);
        textView.setText(message);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setView(view);

        // tutorial enabled?
        if (this.isTutorialEnabled()) {
            builder.setPositiveButton(this.getString(R.string.tutorial), new DialogInterface.OnClickListener() {

                // clicked?
                public void onClick(DialogInterface dialog, int id) {

                    // show the tutorial...
                    MainActivity.this.doTutorial();
                }
            });
        }

        builder.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {

            // clicked?
            public void onClick(DialogInterface dialog, int id) {

                // persist the users hide welcome message request
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
                if (checkBox != null) {
                    LucidPlayer.getInstance().setHideWelcomeMessage(checkBox.isChecked());
                }

                // do we show the warning dialog box?
                if (LucidPlayerConfig.showWarningDialog()) {
                    MainActivity.this.doShowWarningDialog();
                }
            }
        });

        // create and show dialog...
        AlertDialog dialog = builder.create();
        // Typefaces are applied in onShow because the dialog's title and button views exist only
        // once it is shown; the platform title view is looked up by its resource name alertTitle
        // in the android package.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // cast to an alert dialog for typeface configuration...
                AlertDialog alertDialog = (AlertDialog) dialog;

                // configure title label
                int titleViewId = MainActivity.this.getResources().getIdentifier("alertTitle", "id", "android");
                MainActivity.this.applyTypeFace((TextView) alertDialog.findViewById(titleViewId));

                // configure check box...
                MainActivity.this.applyTypeFace((CheckBox) alertDialog.findViewById(R.id.check_box));

                // configure buttons
                MainActivity.this.applyTypeFace(alertDialog.getButton(AlertDialog.BUTTON_POSITIVE));
            }
        });
        dialog.show();
    }

    /**
     * Uses the selected key's about page when set, falling back to the app's about_path resource
     * when the key's path is empty.
     */
    public void doAbout() {
        L.d(this.LOG_TAG, "doAbout...");

        // get path for about content page
        String path = LucidPlayer.getInstance().getSelectedKey().getAboutPath();
        if (StringUtils.isEmpty(path)) {
            path = this.getResources().getString(R.string.about_path);
        }

        // get the page title
        String title = this.getResources().getString(R.string.about);

        // send user to About web view...
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("_title", title);
        intent.putExtra("_content_path", path);
        intent.putExtra("_load_data", false);
        this.startActivity(intent);
    }

    /**
     * Opens the differences list with its title and the _help_on_start flag set.
     */
    public void doDifferences() {
        L.d(this.LOG_TAG, "doDifferences...");

        // init differences list
        Intent intent = new Intent(this, DifferencesListActivity.class);
        intent.putExtra("_title", this.getString(R.string.differences));
        intent.putExtra("_help_on_start", true);
        this.startActivity(intent);

    }

    /**
     * Ignored while the find-best spinner is up. When the explanatory message is turned off by
     * config or the user, goes straight to findBest; otherwise findBest runs only after OK, which
     * also saves the hide checkbox, and dismissing the dialog any other way runs nothing.
     */
    public void doFindBest() {
        L.d(this.LOG_TAG, "doFindBest...");

        // prevent reentrance
        if (this.mInFindBest) {
            return;
        }

        // config allows find best dialog message?
        // - and user has not disabled find best message?
        if (!LucidPlayerConfig.showFindBestMessage() || LucidPlayer.getInstance().getHideFindBestMessage()) {

            // find best
            this.findBest();
            return;
        }

        // get the title and message
        String title = ResourceUtils.getString("confirm_find_best_title");
        String message = ResourceUtils.getString("confirm_find_best_message");

        // configure the find best dialog...
        final View view = View.inflate(this, R.layout.dialog_prompt_user, null);
        TextView textView = (TextView) view.findViewById(R.id.text_view);
        textView.setText(message);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setView(view);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

            // clicked?
            public void onClick(DialogInterface dialog, int id) {

                // persist the users hide find best message request
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
                if (checkBox != null) {
                    LucidPlayer.getInstance().setHideFindBestMessage(checkBox.isChecked());
                }

                // find best
                MainActivity.this.findBest();
            }
        });

        // create and show dialog...
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // cast to an alert dialog for typeface configuration...
                AlertDialog alertDialog = (AlertDialog) dialog;

                // configure title label
                int titleViewId = MainActivity.this.getResources().getIdentifier("alertTitle", "id", "android");
                MainActivity.this.applyTypeFace((TextView) alertDialog.findViewById(titleViewId));

                // configure check box...
                MainActivity.this.applyTypeFace((CheckBox) alertDialog.findViewById(R.id.check_box));

                // configure buttons
                MainActivity.this.applyTypeFace(alertDialog.getButton(AlertDialog.BUTTON_POSITIVE));
            }
        });
        dialog.show();
    }

    /**
     * Same fallback as doAbout with glossary_path; this screen additionally receives
     * _back_navigation true.
     */
    public void doGlossary() {
        L.d(this.LOG_TAG, "doGlossary...");

        // get path for glossary content page
        String path = LucidPlayer.getInstance().getSelectedKey().getGlossaryPath();
        if (StringUtils.isEmpty(path)) {
            path = this.getResources().getString(R.string.glossary_path);
        }

        // get the page title
        String title = this.getResources().getString(R.string.glossary);

        // send user to glossary web view...
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("_title", title);
        intent.putExtra("_content_path", path);
        intent.putExtra("_load_data", false);
        intent.putExtra("_back_navigation", true);
        this.startActivity(intent);
    }

    /**
     * Same fallback as doAbout, using the key's how-to path or the howto_path resource.
     */
    public void doHowto() {
        L.d(this.LOG_TAG, "doHowto...");

        // get path for howto content page
        String path = LucidPlayer.getInstance().getSelectedKey().getHowToPath();
        if (StringUtils.isEmpty(path)) {
            path = this.getResources().getString(R.string.howto_path);
        }

        // get the page title
        String title = this.getResources().getString(R.string.howto);

        // send user to howto web view...
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("_title", title);
        intent.putExtra("_content_path", path);
        intent.putExtra("_load_data", false);
        this.startActivity(intent);
    }

    /**
     * Blocked while the find-best spinner is up. Confirmation is skipped when config or the user's
     * saved choice says so; Yes saves the checkbox and restarts, No only logs.
     */
    public void doRestart() {
        L.d(this.LOG_TAG, "doRestart...");

        // prevent reentrance
        if (this.mInFindBest) {
            return;
        }

        // restart without confirmation?
        if (!LucidPlayerConfig.confirmKeyRestart() || LucidPlayer.getInstance().getHideRestartMessage()) {
            this.doRestartKey();
            return;
        }

        // get the title and message
        String title = ResourceUtils.getString("confirm_restart_key_title");
        String message = ResourceUtils.getString("confirm_restart_key_message");

        // configure the dialog...
        final View view = View.inflate(this, R.layout.dialog_prompt_user, null);
        TextView textView = (TextView) view.findViewById(R.id.text_view);
        textView.setText(message);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setView(view);
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {

            // clicked?
            public void onClick(DialogInterface dialog, int id) {

                // persist the users hide restart message request
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
                if (checkBox != null) {
                    LucidPlayer.getInstance().setHideRestartMessage(checkBox.isChecked());
                }

                // restart the key
                MainActivity.this.doRestartKey();
            }
        });
        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // dismiss dialog
                L.d(MainActivity.this.LOG_TAG, "doRestartKey, cancelled..");
            }
        });

        // create and show dialog...
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // cast to an alert dialog for typeface configuration...
                AlertDialog alertDialog = (AlertDialog) dialog;

                // configure title label
                int titleViewId = MainActivity.this.getResources().getIdentifier("alertTitle", "id", "android");
                MainActivity.this.applyTypeFace((TextView) alertDialog.findViewById(titleViewId));

                // configure check box...
                MainActivity.this.applyTypeFace((CheckBox) alertDialog.findViewById(R.id.check_box));

                // configure buttons
                MainActivity.this.applyTypeFace(alertDialog.getButton(AlertDialog.BUTTON_POSITIVE));
                MainActivity.this.applyTypeFace(alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE));
            }
        });
        dialog.show();
    }

    /**
     * Starts the tutorial by the implicit action named in the config, passing the key's tutorial
     * path; does nothing when the tutorial is disabled.
     */
    private void doTutorial() {

        // send user to tutorial if configured...
        if (this.isTutorialEnabled()) {

            // launch tutorial activity...
            Intent intent = new Intent();
            intent.setAction(LucidPlayerConfig.tutorialActionName());
            intent.putExtra("_filename", this.getTutorialFilename());
            this.startActivity(intent);
        }
    }

    /**
     * Calls the superclass back handling directly so it does not re-enter this class's drawer and
     * page handling; with exit confirmation on, that happens only when Yes is pressed, and No just
     * closes the dialog.
     */
    private void doBackPressed() {

        // exit without confirmation?
        if (!LucidPlayerConfig.confirmKeyExit()) {
            super.onBackPressed();
            return;
        }

        // configure confirm dialog...
        final View view = View.inflate(this, R.layout.dialog_alert, null);
        String title = ResourceUtils.getString("confirm_exit_key_title");
        String message = ResourceUtils.getString("confirm_exit_key_message");
        TextView text = (TextView) view.findViewById(R.id.text_view);
        text.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(title);
        builder.setView(view);

        builder.setNegativeButton(R.string.button_no, null);
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {

            // clicked?
            public void onClick(DialogInterface dialog, int id) {

                // close this activity
                MainActivity.super.onBackPressed();
            }
        });

        // create and show dialog...
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // cast to an alert dialog for typeface configuration...
                AlertDialog alertDialog = (AlertDialog) dialog;

                // configure title label
                int titleViewId = MainActivity.this.getResources().getIdentifier("alertTitle", "id", "android");
                MainActivity.this.applyTypeFace((TextView) alertDialog.findViewById(titleViewId));

                // configure buttons
                MainActivity.this.applyTypeFace(alertDialog.getButton(AlertDialog.BUTTON_POSITIVE));
                MainActivity.this.applyTypeFace(alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE));
            }
        });
        dialog.show();
    }

    /**
     * Does nothing unless custom search is configured; then starts the configured action with the
     * search title and search path resources.
     */
    private void doCustomSearch() {
        L.d(this.LOG_TAG, "doCustomSearch...");

        // fire configured custom search action
        if (LucidPlayerConfig.useCustomSearch()) {
            String action = LucidPlayerConfig.customSearchAction();
            Intent intent = new Intent();
            intent.setAction(action);
            intent.putExtra("_title", this.getString(R.string.search));
            intent.putExtra("_search_path", this.getString(R.string.search_path));
            this.startActivity(intent);
        }
    }

    /**
     * Releases the helper before initialising the selected key. The restart in finally runs even
     * if initialisation throws, and the exception still propagates afterwards.
     */
    private void doInitKey(boolean restartKey) {
        L.d(this.LOG_TAG, "doInitKey, restart: " + restartKey);
        try {
            this.releaseHelper();
            LucidPlayer.getInstance().initKey();
        } finally {
            if (restartKey) {
                this.doRestartKey();
            }
        }
    }

    /**
     * Same sequence as the overload above, but initialises the given key instead of the player's
     * own choice.
     */
    private void doInitKey(Key key, boolean restartKey) {
        L.d(this.LOG_TAG, "doInitKey, key: " + key + ", restart: " + restartKey);
        try {
            this.releaseHelper();
            LucidPlayer.getInstance().initKey(key);
        } finally {
            if (restartKey) {
                this.doRestartKey();
            }
        }
    }

    /**
     * The dialog's only button initialises and restarts the key; onResume shows this dialog each
     * time it finds the key not initialised.
     */
    private void doInitAndRestartKey() {
        L.d(this.LOG_TAG, "doInitAndRestartKey...");

        View view = View.inflate(this, R.layout.dialog_alert, null);
        TextView textView = (TextView) view.findViewById(R.id.text_view);
        textView.setText(R.string.dialog_restart_required_message);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.dialog_restart_required);
        builder.setView(view);
        builder.setPositiveButton(R.string.button_restart, new DialogInterface.OnClickListener() {

            // clicked?
            public void onClick(DialogInterface dialog, int id) {
                MainActivity.this.doInitKey(true);
            }
        });

        // create and show dialog...
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // cast to an alert dialog for typeface configuration...
                AlertDialog alertDialog = (AlertDialog) dialog;

                // configure title label
                int titleViewId = MainActivity.this.getResources().getIdentifier("alertTitle", "id", "android");
                MainActivity.this.applyTypeFace((TextView) alertDialog.findViewById(titleViewId));

                // configure buttons
                MainActivity.this.applyTypeFace(alertDialog.getButton(AlertDialog.BUTTON_POSITIVE));
            }
        });
        dialog.show();
    }

    /**
     * The outcome reaches this activity only through the restart_key event, which onEvent turns
     * into onRestartKey and a status toast.
     */
    private void doRestartKey() {
        L.d(this.LOG_TAG, "doRestartKey...");

        // restart the key
        LucidPlayer.getInstance().restartKey();
    }

    /**
     * Body comes from the dialog_warning layout; OK only dismisses.
     */
    private void doShowWarningDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_warning);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        View messageView = View.inflate(this, R.layout.dialog_warning, null);
        builder.setView(messageView);
        builder.setPositiveButton(R.string.button_ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The first call computes the list on a background task whose onPostExecute shows the first
     * feature; later calls step through the cached list until resetBest sets it back to null.
     */
    private void findBest() {
        L.d(this.LOG_TAG, "findBest...");

        // need to find best?
        if (this.mBestList == null) {

            // invoke to background thread...
            new FindBestTask().execute();
        } else {

            // otherwise, next best...
            this.nextBest();
        }
    }

    /**
     * Switches to the features page, advances the position cyclically and expands that feature.
     * E.g. with [12, 7, 30] the positions go 0, 1, 2, then wrap to 0. With an empty list the
     * position wraps to 0, the bounds check leaves featureId -1 and the no-features dialog is
     * shown; ids of 0 or less get the same dialog.
     */
    private void nextBest() {
        L.d(this.LOG_TAG, "nextBest...");

        // show the features page
        this.mViewPager.setCurrentItem(PAGE_FEATURES);

        // next best position
        if (++this.mBestPos >= this.mBestList.size()) {
            this.mBestPos = 0;
        }
        L.d(this.LOG_TAG, "nextBest, mBestPos: " + this.mBestPos);

        // get (cached) best featureId
        int featureId = -1;
        if (this.mBestPos < this.mBestList.size()) {
            featureId = this.mBestList.get(this.mBestPos);
        }
        L.d(this.LOG_TAG, "nextBest, featureId: " + featureId);

        // got a featureId?
        if (featureId > 0) {

            // select the feature...
            this.mFeaturesFragmentRef.get().expandAndScrollToFeature(featureId);

        } else {

            // display no best features message...
            String title = ResourceUtils.getString("find_best_title");
            String message = ResourceUtils.getString("find_best_error_no_features");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setNegativeButton(R.string.button_ok, null);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Empties the list, sets it to null so the next findBest recomputes, moves the position back
     * to before the first item and drops the in-progress flag.
     */
    private void resetBest() {

        L.d(this.LOG_TAG, "resetBest...");

        // indicate need to recalculate best...
        if (this.mBestList != null) {
            this.mBestList.clear();
        }
        this.mBestList = null;
        this.mBestPos = -1;
        this.mInFindBest = false;
    }

    /**
     * Shows a spinner that swallows touches, computes the best features and the states selection
     * they came from on a worker thread, then hides the spinner and shows the first result.
     * mInFindBest follows the spinner, which is what blocks doFindBest and doRestart while the
     * task runs.
     */
    private class FindBestTask extends AsyncTask<Void, Void, Void> {

        // find best in background thread...
        @Override
        protected Void doInBackground(Void... params) {
            MainActivity.this.mBestList = MainActivity.this.getPlayerKey().findBest(MainActivity.this.getApplicationContext());
            // Captured with the list so onResume can tell whether the selected states changed
            // since it was computed.
            MainActivity.this.mBestStates = MainActivity.this.getPlayerKey().getSelectedStateIdSet();
            MainActivity.this.mBestPos = -1;
            return null;
        }

        @Override
        protected void onPreExecute() {
            this.toggerSpinnerView(true);
        }

        @Override
        protected void onPostExecute(Void result) {
            this.toggerSpinnerView(false);
            MainActivity.this.nextBest();
        }

        @Override
        protected void onCancelled(Void result) {
            this.toggerSpinnerView(false);
        }

        /**
         * While shown, the touch listener consumes every event so the views underneath get none,
         * calling performClick on ACTION_UP as Android expects of listeners that handle clicks.
         * Passing false hides the view and removes the listener.
         */
        void toggerSpinnerView(boolean show) {

            View spinnerView = MainActivity.this.findViewById(R.id.viewSpinner);
            spinnerView.setVisibility(show ? View.VISIBLE : View.GONE);
            spinnerView.setOnTouchListener(show ? new View.OnTouchListener() {

                // intercept touch events
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.performClick();
                    }
                    return true;
                }
            } : null);

            // indicate in find best view...
            MainActivity.this.mInFindBest = show;
        }
    }

    /**
     * A new key invalidates any find-best list built for the previous one.
     */
    private void onInitKey() {

        L.d(this.LOG_TAG, "onInitKey...");

        // reset find best machinery
        this.resetBest();
    }

    /**
     * Collapses the features and selections pages, returns to the default page and resets find
     * best; mNeedsRestart is cleared in finally even if one of these steps throws.
     */
    private void onRestartKey() {
        L.d(this.LOG_TAG, "onRestartKey...");
        try {
            this.mFeaturesFragmentRef.get().collapseAll();
            this.mSelectionsFragmentRef.get().collapseAll();
            this.mViewPager.setCurrentItem(this.mDefaultPage);

            // reset find best machinery
            this.resetBest();

        } finally {
            this.mNeedsRestart = false;
        }
    }

    /**
     * Unknown ids are logged and ignored; a found key goes through SelectKeyTask, so the switch
     * completes on a later UI-thread turn.
     */
    private void selectKey(int keyId) {
        Key key = LucidPlayer.getInstance().getKeyById(keyId);
        if (key == null) {
            L.e(this.LOG_TAG, "invalid keyId selected: " + keyId);
        } else {

            // invoke the select key task...
            new SelectKeyTask().execute(key);
        }
    }

    /**
     * Reads the player's selected key on every call, so callers always see the key after the most
     * recent switch.
     */
    private Key getSelectedKey() {
        return LucidPlayer.getInstance().getSelectedKey();
    }
}
