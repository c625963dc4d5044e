/*
 * Pages through all states of one feature, one StateFragment per state id, starting at the state
 * given in the SELECTED_ID_KEY extra. onCreate looks up that state's feature and the feature's
 * state ids through the getHelper() DAOs, builds the pager, and sets the action bar title from the
 * TITLE_KEY extra or, when that is empty, from the feature name. Checkbox changes in the fragments
 * arrive through onStateSelected and are forwarded to the PlayerKey as selects or unselects. While
 * the activity is resumed, it listens for "entities_discarded" and "entities_restored" events from
 * the PlayerKey and shows a custom toast with the counts.
 */
package com.belbeza.lucid.mobile.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belbeza.lucid.mobile.LucidPlayerConfig;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.listener.StateSelectionListener;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.app.utils.ResourceUtils;
import com.belbeza.lucid.mobile.core.event.AppEvent;
import com.belbeza.lucid.mobile.core.event.AppEventManager;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.sql.SQLException;
import java.util.List;

public class StatePagerActivity extends LucidActivity implements StateSelectionListener, AppEventManager.AppEventListener {

	private final String LOG_TAG = "StatePagerActivity";

	public static final String TITLE_KEY = "title";

	public static final String SELECTED_ID_KEY = "selected_id";

	// State ids backing the pager
	private List<Integer> mStateIds;

	// The title for this screen
	private String mTitle;
	
	private ViewPager mViewPager;
	private StatePagerAdapter mPagerAdapter;
	
	// The feature id related to the states in the pager
	private int mFeatureId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.state_pager);
		
		// -1 stands for no state given; it also disables the start-page lookup further down.
		int selectedId = getIntent().getIntExtra(SELECTED_ID_KEY, -1);

		// If either query fails, mStateIds stays null and the adapter reports 0 pages.
		try {
			// Get the containing feature's id
			Integer featureId = getHelper().getStateDao().getFeatureId(selectedId);
			// A state id not in the key (e.g. a stale one) has no feature and no pages to show
			if (featureId == null) {
				finish();
				return;
			}
			// Unboxing is done only after the null check, so it cannot throw here.
			mFeatureId = featureId;
			
	        // Get all the states for this feature
	        mStateIds = getHelper().getStateDao().getStateIdsForFeature(mFeatureId);
			
		} catch (SQLException e) {
			L.e(LOG_TAG, "error loading states: " + e.getMessage(), e);
		}

        // The adapter is built even after a failed query; with mStateIds null it reports zero
        // pages.
        mPagerAdapter = new StatePagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(mPagerAdapter);

    	ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        
        // Set title	
        mTitle = getIntent().getExtras().getString(TITLE_KEY);
		if (StringUtils.isEmpty(mTitle)) {
			// Get the feature name
			mTitle = getFeatureName(mFeatureId);
		}
		actionBar.setTitle(mTitle);
		
		if (LucidPlayerConfig.useCustomTypeFace()) {
			initActionBarTypeFace();
		}
        
		int selectedIndex = 0;
		
		// Begin paging at the selected state if one was given
        if (selectedId != -1 && mStateIds != null && mStateIds.contains(selectedId)) {
        	selectedIndex = mStateIds.indexOf(selectedId);
        }
		
        mViewPager.setCurrentItem(selectedIndex);

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up only finishes the activity; no result is set.
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Register interest in selected entity count changes
		getPlayerKey().registerEventListener(this, "entities_discarded");
		getPlayerKey().registerEventListener(this, "entities_restored");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Unregister interest in selected entity count changes
		getPlayerKey().unregisterEventListener(this);
	}
	
	@Override
	public void onStateSelected(int stateId, boolean selected) {
		if (selected) {
			// The application context is passed, not this activity.
			getPlayerKey().selectState(getApplicationContext(), stateId);
		} else {
			getPlayerKey().unselectState(getApplicationContext(), stateId);
		}
	}
	
	@Override
	public void onEvent(String eventId, AppEvent event) {
		if ("entities_discarded".equals(eventId)) {
			// The event value is cast to Integer; any other type would throw ClassCastException.
			int entitiesDiscarded = (Integer) event.getValue();
			// Get the number of entities still remaining
			int entitiesRemaining = getPlayerKey().getEntitiesRemainingCount();
			// The plural label is used only for counts above 1, so a count of 0 or 1 gets
			// "entity". For 3 discarded with 5 remaining, the format arguments are 3, "entities"
			// and 5.
			String entityLabel = entitiesDiscarded > 1 ? ResourceUtils.getString("entities") : ResourceUtils.getString("entity"); 
			String message = ResourceUtils.getString("status_entities_discarded", entitiesDiscarded, entityLabel.toLowerCase(), entitiesRemaining);
			showToastMessage(message);
		} else if ("entities_restored".equals(eventId)) {
			int entitiesRestored = (Integer) event.getValue();
			// Get the number of entities still remaining
			int entitiesRemaining = getPlayerKey().getEntitiesRemainingCount();
			String entityLabel = entitiesRestored > 1 ? ResourceUtils.getString("entities") : ResourceUtils.getString("entity"); 
			String message = ResourceUtils.getString("status_entities_restored", entitiesRestored, entityLabel.toLowerCase(), entitiesRemaining);
			showToastMessage(message);
		}
	}
	
	private void showToastMessage(String message) {
		showToastMessage(message, true);
	}
	
	private void showToastMessage(final String message, final boolean longDuration) {
		// Posted to the UI thread so the toast can be built and shown even when the event arrives
		// on another thread.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
		        LayoutInflater inflater = getLayoutInflater();
		        View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
		        TextView text = (TextView) layout.findViewById(R.id.text);
		        text.setText(message);
		        
		        Toast toast = new Toast(StatePagerActivity.this);
		        // The toast sits at the bottom, raised 50 pixels.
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
	 * Starts from an empty string, which stays the result if the query throws; a successful query
	 * may still return null.
	 */
	private String getFeatureName(int featureId) {
		String value = "";  
		try {
			value = getHelper().getFeatureDao().getFeatureName(featureId);
		} catch (SQLException e) {
		}
		return value;
	}
	
	private class StatePagerAdapter extends FragmentPagerAdapter {

		public StatePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			L.d(LOG_TAG, "getItem, position: " + position);
			// Called only for positions below getCount, which is non-zero only when mStateIds is
			// set, so the list is never null here.
			int stateId = mStateIds.get(position);
			return StateFragment.newInstance(stateId);
		}
		
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        	L.d(LOG_TAG, "destroyItem, position: " + position);
        	super.destroyItem(container, position, object);
        }

        
        @Override
		public int getCount() {
			// A null list, left by a failed query, means no pages.
			return mStateIds != null ? mStateIds.size() : 0;
		}
	
	}

}
