/*
 * Shows the entities returned by the entity DAO in a searchable list and opens the entity pager or
 * the image viewer from it. onCreate loads the entities into an EntityListAdapter and wires its
 * search and thumbnail callbacks back into this activity. The action bar search view feeds typed
 * text into the adapter's filter only while it is expanded, and a submit collapses it. The adapter
 * reports filtering through onSearchResults, which shows or hides a filter bar naming the current
 * filter text, and tapping that bar clears the filter when search is collapsed.
 */
package com.belbeza.mobile.denali_species.species_list;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbeza.lucid.mobile.app.EntityPagerActivity;
import com.belbeza.lucid.mobile.app.ImageViewerActivity;
import com.belbeza.lucid.mobile.app.adapter.EntityListAdapter;
import com.belbeza.lucid.mobile.app.constants.Constants;
import com.belbeza.lucid.mobile.app.listener.SearchListener;
import com.belbeza.lucid.mobile.app.listener.ThumbnailListener;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.core.model.Entity;
import com.belbeza.lucid.mobile.core.model.EntityImage;
import com.belbeza.lucid.mobile.core.model.ItemType;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;
import com.belbeza.mobile.denali_species.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SpeciesListActivity extends LucidActivity implements Constants {

    private final String LOG_TAG = "SpeciesListActivity";

    /**
     * Window title: the _title extra, or the species_list string when that is empty.
     */
    private CharSequence mTitle;

    private EntityListAdapter mListAdapter;
    private ListView mListView;

    private SearchView mSearchView;
    /**
     * True between the search item's expand and collapse callbacks; gates both query-driven
     * filtering and filter-bar clearing.
     */
    private boolean mSearchShowing = false;
    /**
     * Bar shown while a filter is active; starts hidden in onCreate.
     */
    private View mFilterView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.species_list);

        mTitle = getIntent().getExtras().getString("_title");
        if (StringUtils.isEmpty(mTitle)) {
            mTitle = getResources().getString(R.string.species_list);
        }

        mListAdapter = new EntityListAdapter(this);

        mListAdapter.setSearchListener(new SearchListener() {
            public void searchResults(boolean isFiltered) {
                onSearchResults(isFiltered);
            }
        });

        mListAdapter.setThumbnailListener(new ThumbnailListener() {
            @Override
            public void thumbnailClicked(byte itemType, int itemId) {
                onThumbnailClicked(itemType, itemId);
            }
        });

        // getEntities returns null when the DAO query throws, and that null is passed to the
        // adapter as is.
        mListAdapter.setEntities(getEntities());

        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setAdapter(mListAdapter);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mListView.setCacheColorHint(0);
        mListView.setScrollingCacheEnabled(true);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                onListItemClick(parent, view, position, id);
            }
        });

        // hide the filter view
        mFilterView = findViewById(R.id.filter_view);
        mFilterView.setVisibility(View.GONE);

        // The up/home button enabled here is handled in onOptionsItemSelected by finishing the
        // activity.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setTitle(mTitle);

        // clear the on-start flag
        boolean onStart = getIntent().getBooleanExtra("_on_start", false);
        // Removing the extra means a later read of this intent finds _on_start false through its
        // default.
        if (onStart) {
            getIntent().removeExtra("_on_start");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.species_list_menu, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);

        // Without an action_search item no search view or listeners are set up and mSearchView
        // stays null.
        if (searchItem != null) {
            mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);

            // add the onActionExpand listener to gain notification of when
            // search is added and removed

            MenuItemCompat.OnActionExpandListener expandListener = new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    mSearchShowing = true;
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    mSearchShowing = false;
                    return true;
                }
            };

            MenuItemCompat.setOnActionExpandListener(searchItem, expandListener);

            mSearchView.setOnSearchClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reopening search with a filter already applied puts its text back in the
                    // query box without submitting it.
                    if (mListAdapter.isFiltered()) {
                        mSearchView.setQuery(mListAdapter.getFilterText(),
                                false);
                    }
                }
            });

            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // The item is collapsed, and the filter bar is then shown or hidden by whether
                    // the adapter still holds a filter.
                    MenuItemCompat.collapseActionView(searchItem);
                    onSearchSubmit(mListAdapter.isFiltered());
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Text changes while collapsed are ignored, so the filter set while typing
                    // survives the collapse after a submit.
                    if (mSearchShowing) {
                        mListAdapter.setFilterText(newText);
                    }
                    return true;
                }
            });
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean handled = false;

        // The up button just closes this screen; every other item goes to the superclass.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }

        return handled;
    }

    private void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
        L.d(LOG_TAG, "onListItemClick, position: " + position + ", id: " + id);

        // get the id for the entity that was clicked on
        int entityId = (int) mListAdapter.getItemId(position);

        // get all entityIds from the adapter
        ArrayList<Integer> entityIds = new ArrayList<>();

        // Collects ids in the adapter's current, possibly filtered, order so the pager pages
        // through the visible list, less its grouping rows (entity_type 2), as the key screen does.
        for (int i = 0; i < mListAdapter.getCount(); i++) {
            // For rows of entity types 0, 2, 0 and 0, the list gets the ids of rows 0, 2 and 3.
            if (((Entity) mListAdapter.getItem(i)).getEntityType() == 0)
                entityIds.add((int) mListAdapter.getItemId(i));
        }

        Intent intent = new Intent(SpeciesListActivity.this, EntityPagerActivity.class);

        intent.putExtra("_item_id", entityId);
        intent.putIntegerArrayListExtra("_item_ids", entityIds);

        startActivity(intent);
    }


    /**
     * Clears an active filter by setting empty filter text, but only while the search view is
     * collapsed; a tap during search changes nothing.
     */
    public void onFilterClick(View view) {
        if (!mSearchShowing) {
            if (mListAdapter.isFiltered()) {
                mListAdapter.setFilterText("");
            }
        }
    }

    protected void onSearchSubmit(boolean filtered) {
        L.d(LOG_TAG, "onSearchSubmit, filtered: " + filtered);
        // Only visibility changes here; the bar's text is set in onSearchResults.
        mFilterView.setVisibility(filtered ? View.VISIBLE : View.GONE);
    }

    protected void onSearchResults(boolean filtered) {
        L.d(LOG_TAG, "onSearchResults...");

        // update the text view
        if (filtered) {
            // The bar's text is only rewritten when filtered; when unfiltered the bar is hidden,
            // so stale text is never visible.
            TextView filterText = (TextView) mFilterView.findViewById(R.id.filter_text);
            filterText.setText(getResources().getString(R.string.species_filter, mListAdapter.getFilterText()));
        }

        mFilterView.setVisibility(filtered ? View.VISIBLE : View.GONE);

        // Refreshes the list after each filter change reported by the adapter.
        mListAdapter.notifyDataSetChanged();
    }

    private List<Entity> getEntities() {
        // A SQLException is logged here, and the caller receives null instead of a list.
        List<Entity> entities = null;

        try {
            entities = this.getHelper().getEntityDao().getEntities();
        } catch (SQLException e) {
            L.e(LOG_TAG, "exception getting entities: " + e.getMessage(), e);
        }

        return entities;
    }

    /**
     * Opens the image viewer at the first image of the tapped entity, titled with its name; any
     * other item type only logs a warning.
     */
    private void onThumbnailClicked(byte itemType, int itemId) {
        // item type 3 is an entity image
        if (itemType == ItemType.ENTITY) {
            try {
                String name = this.getHelper().getEntityDao().getEntityName(itemId);
                List<EntityImage> images = this.getHelper().getEntityImageDao().getImagesForEntity(itemId);

                Intent intent = new Intent(this, ImageViewerActivity.class);

                intent.putExtra("title", name);
                // putParcelableArrayListExtra takes an ArrayList, so the DAO's List is copied into
                // one.
                intent.putParcelableArrayListExtra("images", new ArrayList<>(images));
                intent.putExtra("index", 0);

                startActivity(intent);

            } catch (SQLException sqle) {
                // A DAO failure is logged and no viewer opens.
                L.e(LOG_TAG, "exception getting images: " + sqle.getMessage(), sqle);
            }
        } else {
            L.w(LOG_TAG, "unexpected itemType: " + itemType);
        }
    }

}
