/*
 * Shows the entities the player key still reports as remaining, lets the user narrow them with a
 * search filter, and opens either an entity pager or an image viewer for a tapped thumbnail. The
 * list is reloaded from the database on every resume and whenever one of four player-key events
 * arrives; the listener is registered in onResume and removed in onPause, so the reload in
 * onResume covers changes made while paused. The filter lives in EntityListAdapter: the search
 * view writes its text there while expanded, and the adapter's search callback updates a filter
 * bar that clears the filter when tapped. With the custom-search configuration a different menu is
 * inflated and none of the search view wiring is done.
 */
package com.belbeza.lucid.mobile.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.belbeza.lucid.mobile.LucidPlayerConfig;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.adapter.EntityListAdapter;
import com.belbeza.lucid.mobile.app.constants.Constants;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoadingListener;
import com.belbeza.lucid.mobile.app.listener.SearchListener;
import com.belbeza.lucid.mobile.app.listener.ThumbnailListener;
import com.belbeza.lucid.mobile.app.tools.LucidListFragment;
import com.belbeza.lucid.mobile.app.utils.ResourceUtils;
import com.belbeza.lucid.mobile.core.event.AppEvent;
import com.belbeza.lucid.mobile.core.event.AppEventManager;
import com.belbeza.lucid.mobile.core.model.Entity;
import com.belbeza.lucid.mobile.core.model.EntityImage;
import com.belbeza.lucid.mobile.core.model.ItemType;
import com.belbeza.lucid.mobile.core.utils.L;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A list of entity names and images that match the selected filters.
 */
public class EntitiesRemainingFragment extends LucidListFragment implements
		MainActivity.MainFragment, AppEventManager.AppEventListener, ImageLoadingListener {

	private final String LOG_TAG = "EntitiesRemainingFragment";

	private EntityListAdapter mListAdapter;
	private View mFilterView;
	/**
	 * True while the search action view is expanded; decides whether typed text reaches the
	 * adapter and whether tapping the filter bar clears the filter.
	 */
	private boolean mSearchShowing;


	public EntitiesRemainingFragment() {
		super();
		mSearchShowing = false;
	}

	// --------------------------------------------------------------------------
	// Activity methods
	// --------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required for the host to call onCreateOptionsMenu on this fragment.
		setHasOptionsMenu(true);
	}
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (LucidPlayerConfig.useCustomSearch()) {
			inflater.inflate(R.menu.custom_search_menu, menu);
		}
		else {
			inflater.inflate(R.menu.entities_menu, menu);
			configureOptionsMenu(menu);
		}
	}
	
	private void configureOptionsMenu(Menu menu) {

		//
		// Locate the search MenuItem
		//
		final MenuItem searchItem = menu.findItem(R.id.action_search);
		// Without a search item in the menu, no search is wired up.
		if (searchItem != null) {
			//
			// Set up the SearchView
			//
		    final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		    MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
		        @Override
		        public boolean onMenuItemActionExpand(MenuItem item) {
		        	L.d(LOG_TAG, "searchItem, onExpand...");
		        	mSearchShowing = true;
		            return true; // Return true to expand action view
		        }
		        @Override
		        public boolean onMenuItemActionCollapse(MenuItem item) {
		        	L.d(LOG_TAG, "searchItem, onCollapse...");
		        	mSearchShowing = false;
		            return true;  // Return true to collapse action view
		        }
		    });
	
			// restore the current filter text when the search view is opened
			searchView.setOnSearchClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					L.d(LOG_TAG, "searchView, onClick...");
					// Setting the query with submit false puts the previous filter text back into
					// the box without triggering a submit.
					if (view instanceof SearchView) {
						SearchView searchView = (SearchView) view;
						if (mListAdapter.isFiltered())
							searchView.setQuery(mListAdapter.getFilterText(), false);
					}
				}
			});
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String text) {
					L.d(LOG_TAG, "searchView, onQueryTextChange...");
					// Text changes while the view is collapsed are ignored and never alter the
					// adapter's filter.
					if (mSearchShowing)
						mListAdapter.setFilterText(text);
					return true;
				}
				@Override
				public boolean onQueryTextSubmit(String text) {
					L.d(LOG_TAG, "searchView, onQueryTextSubmit...");		
					// Collapses the view first, then shows the filter bar only if the adapter is
					// left filtered; the filter itself stays in place.
					MenuItemCompat.collapseActionView(searchItem);
					onSearchSubmit(mListAdapter.isFiltered());
					return true;
					
				}
			});
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ListView lv = getListView();
		// Colour 0 is fully transparent, so the list draws over the real background while
		// scrolling instead of a solid cache colour.
		lv.setCacheColorHint(0);
		lv.setScrollingCacheEnabled(true);
		
		if (LucidPlayerConfig.entityFastScroll())
			lv.setFastScrollEnabled(true);
		
		//
		// set the entity list status 
		//
		TextView emptyTextView = (TextView) getView().findViewById(android.R.id.empty);
		if (emptyTextView != null)
			emptyTextView.setText( ResourceUtils.getString("entity_list_empty_text") );

		//
		// create the list adapter 
		//
		mListAdapter = new EntityListAdapter(getActivity());
		// The adapter reports each filtering outcome here, which keeps the filter bar in step.
		mListAdapter.setSearchListener(new SearchListener() {
			@Override
			public void searchResults(boolean fitered) {
				onSearchResults(fitered);
			}
		});
		mListAdapter.setThumbnailListener(new ThumbnailListener() {
			@Override
			public void thumbnailClicked(byte itemType, int itemId) {
				onThumbnailClicked(itemType, itemId);
			}
		});

		// First load; refreshData replaces this list on each resume and event.
		mListAdapter.setEntities( getEntities() );
		setListAdapter(mListAdapter);
		
		// configure the filter view	
		mFilterView = getView().findViewById(R.id.filter_view);
		// Hidden until a search leaves the list filtered.
		mFilterView.setVisibility(View.GONE);
		mFilterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFilterClick(v);
			}
		});
	}

	@Override
	public void onResume() {
		L.d(LOG_TAG, "onResume...");
		super.onResume();
		// Only these four keys are registered, and onEvent has a branch for each.
		getPlayerKey().registerEventListener(this, "init_key");
		getPlayerKey().registerEventListener(this, "restart_key");
		getPlayerKey().registerEventListener(this, "entities_discarded");
		getPlayerKey().registerEventListener(this, "entities_restored");
		
		// Reload here because events fired while paused were not received.
		refreshData();
	}

	@Override
	public void onPause() {
		super.onPause();
		getPlayerKey().unregisterEventListener(this);
	}

	// --------------------------------------------------------------------------
	// Fragment view creation
	// --------------------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.entity_list_fragment, container, false);
	}

	// --------------------------------------------------------------------------
	// ListFragment events
	// --------------------------------------------------------------------------

	@Override
	public void onListItemClick(ListView l, View v, int pos, long id) {
		// Depending on entityPagerMode the pager list may cover all entities, and its query also
		// requires entity_type 0, so it can differ from the visible rows.
		List<Entity> entities = getEntitiesForPager();
		// nothing to page through if the query failed (logged)
		if (entities == null)
			return;
		// Id of the tapped row from the possibly filtered adapter, passed apart from the pager
		// list so the pager can start at it.
		int entityId = (int) mListAdapter.getItemId(pos);

		ArrayList<Integer> entityIds = new ArrayList<Integer>();
		// Ids keep the order the query returned.
		for (Entity e : entities)
			entityIds.add(e.getId());

		Intent intent = new Intent(getActivity(),
				EntityPagerActivity.class);
		intent.putExtra("_item_id", entityId);
		intent.putIntegerArrayListExtra("_item_ids", entityIds);
		startActivity(intent);
	}

	// --------------------------------------------------------------------------
	// Key Event methods
	// --------------------------------------------------------------------------

	@Override
	public boolean onBackButtonPressed() {
		// let the hosting activity handle the click
		return false;
	}

	// --------------------------------------------------------------------------
	// AppEventListener methods
	// --------------------------------------------------------------------------

	@Override
	public void onEvent(String key, AppEvent e) {
		boolean restartLoader = false;
		boolean scrollToTop = false;

		// A new or restarted key clears any filter and returns to the top; discards and restores
		// only reload, keeping filter and scroll position; other keys do nothing.
		if ("init_key".equals(key) || "restart_key".equals(key)) {
			restartLoader = true;
			scrollToTop = true;
			if (mListAdapter.isFiltered())
				mListAdapter.setFilterText("");
		} else if ("entities_discarded".equals(key)) {
			restartLoader = true;
		} else if ("entities_restored".equals(key)) {
			restartLoader = true;
		}

		if (restartLoader) {
			L.d(LOG_TAG, "onEventChanged, key: " + key + " - restarting loader..");
			refreshData();
			if (scrollToTop)
				scrollToTop();
		}
	}

	// --------------------------------------------------------------------------
	// Button events
	// --------------------------------------------------------------------------

	public void onFilterClick(View view) {
		// Tapping the bar clears the filter only while the search view is collapsed; while it is
		// open the typed text stays in charge.
		if (!mSearchShowing && mListAdapter.isFiltered())
			// reset the filter on click if not search is currently showing
			mListAdapter.setFilterText("");
	}
	
	protected void onSearchSubmit(boolean filtered) {
		L.d(LOG_TAG, "onSearchSubmit, filtered: " + filtered);
		// Shows the bar only when the submitted text left the adapter filtered.
		mFilterView.setVisibility(filtered ? View.VISIBLE : View.GONE);
	}

	protected void onSearchResults(boolean filtered) {
		L.d(LOG_TAG, "onSearchResults...");
		if (filtered) {
			// The bar shows the current filter text through the entity_list_filter format string.
			TextView textView = (TextView) mFilterView.findViewById(R.id.filter_text);
			textView.setText(getResources().getString(R.string.entity_list_filter, mListAdapter.getFilterText()));
		}
		mFilterView.setVisibility( filtered ? View.VISIBLE : View.GONE);	
		// Redraws the list with the filtered rows.
		mListAdapter.notifyDataSetChanged();
	}

	protected void doSubmitReport() {
		L.d(LOG_TAG, "doSubmitReport...");
	}

	// --------------------------------------------------------------------------
	// Other private methods
	// --------------------------------------------------------------------------

	private List<Entity> getEntities() {
        // Returns null on SQLException, after logging it.
        Set<Integer> filterSet = getPlayerKey().getEntitiesRemainingIdSet();
		List<Entity> entities = null;

		try {
			QueryBuilder<Entity, Integer> queryBuilder = getHelper()
					.getEntityDao().queryBuilder();
			queryBuilder.where().in("_id", filterSet);
			entities = getHelper().getEntityDao().query(queryBuilder.prepare());
		} catch (SQLException e) {
			L.e(LOG_TAG, "exception getting entities: " + e.getMessage(), e);
		}

		return entities;
	}

	private List<Entity> getEntitiesForPager() {
		Set<Integer> filterSet = null;
		
		// pager mode 1 pages through all entities, otherwise only the remaining ones
		if (LucidPlayerConfig.entityPagerMode() == Constants.ENTITY_PAGER_ALL)
			filterSet = getPlayerKey().getEntitiesIdSet();
		else
			filterSet = getPlayerKey().getEntitiesRemainingIdSet();
		L.d(LOG_TAG, "filterSet: " + filterSet);
		
		List<Entity> entities = null;

		try {
			QueryBuilder<Entity, Integer> queryBuilder = getHelper()
					.getEntityDao().queryBuilder();
			// Besides the id set, only rows with entity_type 0 are returned, so the pager can hold
			// fewer entities than the list shows.
			queryBuilder.where()
				.in("_id", filterSet)
				.and()
				.eq("entity_type", (byte) 0);
			entities = getHelper().getEntityDao().query(queryBuilder.prepare());
		} catch (SQLException e) {
			L.e(LOG_TAG, "exception getting entities for pager: " + e.getMessage(), e);
		}

		return entities;
	}

	private void refreshData() {
		
		// runOnUiThread runs the block at once when already on the UI thread and posts it
		// otherwise, so both onResume and event callbacks touch the adapter on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mListAdapter.setEntities(getEntities());
				// Setting the same filter text again reruns the filter over the new entities; an
				// unfiltered list needs only a redraw.
				if (mListAdapter.isFiltered())
					mListAdapter.setFilterText( mListAdapter.getFilterText() );
				else
					mListAdapter.notifyDataSetChanged();
			}
		});
		
	}

	private void scrollToTop() {
		// Without a view the fragment has no list yet, so there is nothing to scroll.
		if (getView() != null) {
			ListView lv = getListView();
			lv.setSelectionAfterHeaderView();
		}
	}
	
	private void onThumbnailClicked(byte itemType, int itemId) {
		// item type 3 denotes an entity thumbnail
		if (itemType != ItemType.ENTITY)
			L.w(LOG_TAG, "unexpected itemType: " + itemType);
		else {
			try {
				
				// Opens the viewer titled with the entity's name, holding all its images and
				// starting at the first.
				Entity entity = getHelper().getEntityDao().queryForId(itemId);		
				
				List<EntityImage> images = getHelper().getEntityImageDao()
						.getImagesForEntity(itemId);
	
				Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
				intent.putExtra("title", entity.getName());
				intent.putParcelableArrayListExtra("images", new ArrayList<EntityImage>(images));
				intent.putExtra("index", 0);
				startActivity(intent);					
			}
			catch (SQLException e) {
				L.e(LOG_TAG, "exception getting images: " + e.getMessage(), e);
			}		
		}
	}
	
	@Override
	public void onLoadingStarted(String path, ImageView view) {

		
	}

	@Override
	public void onLoadingComplete(String path, ImageView view, Bitmap image) {

		
	}
}
