/*
 * Shows one level of a feature tree in an expandable list, with the level held in mGroupId (-1 for
 * the root) and the rows read from the feature DAO, filtered by the player key's set of available
 * feature ids. Lifecycle callbacks and player-key events call refreshData, which replaces the
 * adapter's feature list on the UI thread and drops its cached state lists. setGroupId changes the
 * level, the page title and the scroll position together. FeatureTreeAdapter draws each feature in
 * one of four group layouts and loads a multistate feature's states only when the list asks for
 * its child count. Clicks hand an item type and id to the host's ItemClickListener, move to
 * another level, or toggle a state through the player key.
 */
package com.belbeza.lucid.mobile.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.belbeza.lucid.mobile.LucidPlayerConfig;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.database.dao.FeatureDao;
import com.belbeza.lucid.mobile.app.database.dao.StateDao;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoader;
import com.belbeza.lucid.mobile.app.listener.ItemClickListener;
import com.belbeza.lucid.mobile.app.listener.StateSelectionListener;
import com.belbeza.lucid.mobile.app.tools.LucidExpandableListFragment;
import com.belbeza.lucid.mobile.app.utils.AssetsUtils;
import com.belbeza.lucid.mobile.app.utils.DrawableUtils;
import com.belbeza.lucid.mobile.app.widget.StateCheckBox;
import com.belbeza.lucid.mobile.core.event.AppEvent;
import com.belbeza.lucid.mobile.core.event.AppEventManager;
import com.belbeza.lucid.mobile.core.model.Feature;
import com.belbeza.lucid.mobile.core.model.FeatureImage;
import com.belbeza.lucid.mobile.core.model.Image;
import com.belbeza.lucid.mobile.core.model.ItemType;
import com.belbeza.lucid.mobile.core.model.State;
import com.belbeza.lucid.mobile.core.model.StateImage;
import com.belbeza.lucid.mobile.core.utils.L;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A fragment to browse the list of available features & states.
 */
public class FeaturesAvailableFragment extends LucidExpandableListFragment implements
    MainActivity.MainFragment, AppEventManager.AppEventListener, StateSelectionListener {
  private final String LOG_TAG = FeaturesAvailableFragment.class.getSimpleName();

  // state
  private int mGroupId;

  // ui
  private FeatureTreeAdapter mTreeAdapter;
  /**
   * Set only when the host activity implements ItemClickListener; while it is null,
   * onGroupItemClick and onChildItemClick do nothing and return false.
   */
  private ItemClickListener mItemClickListener;

  public FeaturesAvailableFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(true);

    // group id of currently viewed features, or -1 for root
    mGroupId = -1;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.features_available_menu, menu);
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);

    if (activity instanceof ItemClickListener) {
      mItemClickListener = (ItemClickListener) activity;
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // setup list view
    ExpandableListView lv = getListView();
    // No built-in expand indicator; multistate rows draw their own up or down arrow in
    // bindMultistateView.
    lv.setGroupIndicator(null);
    lv.setItemsCanFocus(false);
    lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
    lv.setCacheColorHint(Color.TRANSPARENT);

    // setup list adapter
    setListAdapter(mTreeAdapter = new FeatureTreeAdapter(getActivity()));
    // The adapter has to exist before this call, because setGroupId ends in refreshData, which
    // writes into mTreeAdapter; this loads whatever level mGroupId holds and sets the page title
    // to match.
    setGroupId(mGroupId);
  }

  @Override
  public void onResume() {
    super.onResume();

    // register event listeners
    getPlayerKey().registerEventListener(this, "init_key");
    // Five event keys, matched by name in onEvent; onPause removes every registration of this
    // fragment, so events only arrive while it is resumed.
    getPlayerKey().registerEventListener(this, "restart_key");
    getPlayerKey().registerEventListener(this, "features_discarded");
    getPlayerKey().registerEventListener(this, "features_restored");
    getPlayerKey().registerEventListener(this, "features_unscoped");

    // initialise loader
    L.d(LOG_TAG, "onResume, restarting loader..");
    // Reloads on every resume so that availability or selection changes made while paused show up.
    refreshData();
  }

  @Override
  public void onPause() {
    super.onPause();

    // unregister event listeners
    getPlayerKey().unregisterEventListener(this);
  }

  @Override
  public void setMenuVisibility(boolean menuVisible) {
    super.setMenuVisibility(menuVisible);

    L.d(LOG_TAG, "setMenuVisibility(): visible: " + menuVisible);

    // getView is null until onCreateView has run, so a visibility change on a fragment without a
    // view skips the reload.
    if (menuVisible && getView() != null) {
      refreshData();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.features_available_fragment, container, false);
    return view;
  }

  @Override
  public boolean onGroupItemClick(ExpandableListView l, View v, int pos, long id) {
    // Only grouping (type 3) and numeric (type 2) features are consumed here; multistate rows
    // (type 1) and clicks without a listener return false.
    boolean handled = false;

    L.d(LOG_TAG, "onGroupItemClick, pos: " + pos + ", id: " + id);
    if (mItemClickListener != null) {
      Feature feature = (Feature) mTreeAdapter.getGroup(pos);
      if (feature != null) {

        if (feature.getFeatureType() == 2) {
          // numeric features open the info view
          mItemClickListener.itemClicked(ItemType.FEATURE, feature.getId());
          handled = true;

        } else if (feature.getFeatureType() == 3) {

          // the "up to parent" header leads up, else if more info, open more info screen
          // else if available, expand down to the lower level features
          if (feature.getHasFactSheet() && feature.getId() != mGroupId) {
            // The header row carries the current group's own feature, so comparing ids with
            // mGroupId tells it apart: a grouping with a fact sheet opens its info, the header
            // moves up to its parent, and any other grouping becomes the new level. For example,
            // inside group 12 with parent 4, tapping the header loads group 4.
            mItemClickListener.itemClicked(ItemType.FEATURE, feature.getId());

          } else if (feature.getId() == mGroupId) {
            onGroupSelected(feature.getGroupId());

          } else {
            onGroupSelected(feature.getId());
          }
          handled = true;
        }
      }
    }

    return handled;
  }

  @Override
  public boolean onChildItemClick(ExpandableListView l, View v, int gpos, int cpos, long id) {
    boolean handled = false;

    L.d(LOG_TAG, "onChildItemClick, gpos: " + gpos + ", cpos: " + cpos + ", id: " + id);
    if (mItemClickListener != null) {

      // locate the selected state in the feature group data
      State state = (State) mTreeAdapter.getChild(gpos, cpos);

      if (state != null) {

        // if state has more info, show the more info screen,
        // else, clicking the whole row toggles selection state
        if (state.getHasFactSheet()) {
          mItemClickListener.itemClicked(ItemType.STATE, state.getId());

        } else {
          // A state without a fact sheet toggles on a tap anywhere in its row; onStateSelected
          // stores the flipped value in the player key and redraws the rows.
          boolean selected = isStateSelected(state.getId());
          onStateSelected(state.getId(), !selected);
        }
        handled = true;
      }
    }

    return handled;
  }

  public void onGroupSelected(int groupId) {
    L.d(LOG_TAG, "onGroupSelected, groupId: " + groupId);

    setGroupId(groupId);
  }

  @Override
  public boolean onBackButtonPressed() {

    boolean handled;
    // At the root there is no parent, so false is returned and the caller handles back itself;
    // otherwise the parent id read from the database becomes the level, and a failed lookup yields
    // -1, the root.
    if (mGroupId != -1) {

      // display parent group
      setGroupId(getGroupId(mGroupId));
      handled = true;

    } else {
      handled = false;
    }

    return handled;
  }

  @Override
  public void onStateSelected(int stateId, boolean selected) {
    // Also reached from each StateCheckBox, because bindStateView registers this fragment as its
    // listener; notifyDataSetChanged makes every visible check box re-read its state from the
    // player key.
    L.d(LOG_TAG, "onStateSelected, stateId: " + stateId + ", selected: " + selected);

    // update selection state and refresh state list
    if (selected) {
      getPlayerKey().selectState(getApplicationContext(), stateId);
    } else {
      getPlayerKey().unselectState(getApplicationContext(), stateId);
    }
    mTreeAdapter.notifyDataSetChanged();
  }

  @Override
  public void onEvent(String key, AppEvent e) {
    boolean restartLoader = false;
    boolean scrollToTop = false;
    // init and restart send the view back to the root, collapsing groups first only when already
    // at the root, and setGroupId(-1) then reloads and scrolls; the other three keys only reload
    // the current level.
    if ("init_key".equals(key) || "restart_key".equals(key)) {
      // collapse all list groups on init / restart
      if (mGroupId == -1) {
        collapseAll();
      }

      // reset group id, picking up changes
      setGroupId(-1);

    } else if ("features_discarded".equals(key)) {
      restartLoader = true;

    } else if ("features_unscoped".equals(key)) {
      restartLoader = true;

    } else if ("features_restored".equals(key)) {
      restartLoader = true;
    }

    // trigger UI refresh
    if (restartLoader) {
      L.d(LOG_TAG, "onEventChanged, key: " + key + " - restarting loader..");
      refreshData();

      if (scrollToTop) {
        scrollToTop();
      }
    }
  }

  // ------------------------------------------------------
  // Internal Helper Methods
  // ------------------------------------------------------

  // -- QUERY HELPERS

  private void setGroupId(int groupId) {
    // Stores the level read by getFeatures and getGroupType, then sets the features page title to
    // the group's name (empty at the root or when the name lookup fails) and reloads and scrolls.
    // The host activity must be a MainActivity, or the cast throws.
    mGroupId = groupId;

    if (groupId != -1) {
      ((MainActivity) getActivity()).setPageTitle(MainActivity.PAGE_FEATURES, getFeatureName(groupId));
    } else {
      ((MainActivity) getActivity()).setPageTitle(MainActivity.PAGE_FEATURES, "");
    }

    // refresh list data and scroll to the top
    refreshData();
    scrollToTop();
  }

  private void refreshData() {
    // Adapter changes must be made on the UI thread; Activity.runOnUiThread runs the block at once
    // when already on it and posts it otherwise. The database query in getFeatures runs inside the
    // block, on the UI thread.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // setFeatureData also empties the per-position state cache, because the same positions now
        // hold other features.
        mTreeAdapter.setFeatureData(getFeatures());
        mTreeAdapter.notifyDataSetChanged();
      }
    });
  }

  private List<Feature> getFeatures() {
    // Only features whose ids are in the player key's available set are listed at this level.
    Set<Integer> filterSet = getPlayerKey().getFeaturesAvailableIdSet();
    List<Feature> features = getFeatureDao().getFeatures(mGroupId, filterSet);

    // add header for "up to parent" if not the root group
    if (mGroupId != -1) {
      // The current group's own feature goes in at position 0 as the up-to-parent row;
      // getGroupType treats position 0 as that header whenever mGroupId is not -1, so the two
      // checks must stay in step. The list from the DAO must allow insertion.
      features.add(0, getFeatureDao().getFeature(mGroupId));
    }
    return features;
  }

  private List<State> getStates(int featureId) {
    List<State> states = null;
    try {
      // Selects the states whose feature_id column equals the given feature; on SQLException the
      // result stays null.
      QueryBuilder<State, Integer> qb = getStateDao().queryBuilder();
      qb.where().eq("feature_id", featureId);
      states = getStateDao().query(qb.prepare());

    } catch (SQLException e) {
      // ignore
    }

    return states;
  }

  private boolean isFeatureSelected(int featureId) {
    return getPlayerKey().isFeatureSelected(featureId);
  }

  private boolean isStateSelected(int stateId) {
    return getPlayerKey().isStateSelected(stateId);
  }

  // -- UTILITY METHODS

  public void collapseAll() {
    // The list view exists only after the fragment's view is created, so calls made earlier only
    // log a warning.
    if (this.getView() == null) {
      L.w(LOG_TAG, "null view?");
    } else {
      ExpandableListView list = getListView();
      int count = list.getExpandableListAdapter().getGroupCount();
      for (int i = 0; i < count; i++) {
        list.collapseGroup(i);
      }
    }
  }

  public void scrollToTop() {
    if (this.getView() == null) {
      L.w(LOG_TAG, "null view?");
    } else {
      ExpandableListView list = getListView();
      // Selecting the first row after any header views moves the list to its top.
      list.setSelectionAfterHeaderView();
    }
  }

  public void expandAndScrollToFeature(int featureId) {
    L.d(LOG_TAG, "expandAndScrollToFeature: " + featureId);

    if (this.getView() == null) {
      L.w(LOG_TAG, "null view?");

    } else {

      // locate the correct group if not currently at the root
      Feature feature = getFeatureDao().getFeature(featureId);
      // The lookup is by id alone, so the feature may belong to any level, not only the one shown.
      if (feature == null) {
        L.w(LOG_TAG, "feature with id not found: " + featureId);

      } else {
        // Grouping features are levels rather than rows to scroll to, so they are rejected here.
        if (feature.getFeatureType() == 3) {
          L.w(LOG_TAG, "feature is grouping, invalid???");
        } else {

          // check if the feature is in the current group
          int groupId = feature.getGroupId();
          // Moves to the feature's parent level first. Called on the UI thread, the runOnUiThread
          // block in refreshData runs at once, so the adapter already holds the new level when the
          // position search below runs.
          if (mGroupId != groupId) {
            setGroupId(groupId);
          }

          // -1 when the feature is not among the rows, for example when its id is not in the
          // player key's available set.
          int groupPos = getGroupPosition(featureId);
          L.d(LOG_TAG, "groupPos: " + groupPos);

          if (groupPos == -1) {
            L.w(LOG_TAG, "unable to locate feature in current group, groupPos: " + groupPos);

          } else {

            ExpandableListView list = getListView();

            // if multistate feature, expand the list group
            if (feature.getFeatureType() == 1) {
              L.d(LOG_TAG, "expanding feature, groupPos: " + groupPos);
              // Only multistate features (type 1) have child rows to show.
              list.expandGroup(groupPos);
            }

            // scroll to the selected position
            long packedPos = ExpandableListView.getPackedPositionForGroup(groupPos);
            // The list scrolls by flat index, which counts the children of expanded groups above.
            // Example: with group 1 expanded to 2 states, group 3 sits at flat index 5 (group 0,
            // group 1, two states, group 2, then group 3).
            int flatPos = list.getFlatListPosition(packedPos);
            L.d(LOG_TAG, "flatPos: " + flatPos);

            // Puts that row at the very top of the list, offset 0 pixels.
            list.setSelectionFromTop(flatPos, 0);

            // open the feature if numeric type
            if (feature.getFeatureType() == 2) {
              L.d(LOG_TAG, "feature is numeric, opening feature activity");

              if (mItemClickListener != null) {
                mItemClickListener.itemClicked(ItemType.FEATURE, featureId);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Linear search comparing the feature id with each row's adapter id, which is its feature's
   * database id; the first match wins and -1 means none.
   */
  private int getGroupPosition(int featureId) {
    int pos = -1;

    ExpandableListView list = getListView();

    int groupCount = list.getExpandableListAdapter().getGroupCount();
    for (int i = 0; i < groupCount; i++) {
      long groupId = list.getExpandableListAdapter().getGroupId(i);
      if (groupId == featureId) {
        pos = i;
        break;
      }
    }

    return pos;
  }

  /**
   * A new instance is attached on each bind; it reads the item type and id that the bind methods
   * store as view tags, so both tags must be set wherever this listener is attached.
   */
  private class ThumbnailClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // The casts unbox the values stored by setTag in the bind methods.
      byte itemType = (byte) v.getTag(R.id.item_type);
      int itemId = (int) v.getTag(R.id.item_id);

      showImageViewer(itemType, itemId);
    }
  }

  /**
   * Collects the title and images of a state or, for any other type, a feature, and opens
   * ImageViewerActivity. The typed image lists are copied into an ArrayList<Image> because
   * putParcelableArrayListExtra takes an ArrayList. A database failure is logged and no viewer
   * opens.
   */
  private void showImageViewer(byte itemType, int itemId) {

    try {
      // get feature / state info
      String title;
      ArrayList<Image> images;
      if (itemType == ItemType.STATE) {
        title = getStateName(itemId);

        List<StateImage> stateImages = getLucidActivity().getHelper().getStateImageDao()
            .getImagesForState(itemId);

        images = new ArrayList<>(stateImages);

      } else {
        title = getFeatureName(itemId);

        List<FeatureImage> featureImages = getLucidActivity().getHelper().getFeatureImageDao()
            .getImagesForFeature(itemId);

        images = new ArrayList<>(featureImages);
      }

      // open the image viewer
      Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
      // Extras read by the viewer: its title, the image list and the index of the first image to
      // show, here 0.
      intent.putExtra("title", title);
      intent.putParcelableArrayListExtra("images", images);
      intent.putExtra("index", 0);
      startActivity(intent);

    } catch (SQLException e) {
      L.e(LOG_TAG, "exception getting images: " + e.getMessage(), e);
    }
  }

  /**
   * Name lookups swallow SQLException and return an empty string, so page titles and header labels
   * fall back to blank.
   */
  private String getFeatureName(int featureId) {
    String name = "";
    try {
      name = getHelper().getFeatureDao().getFeatureName(featureId);
    } catch (SQLException e) {
    }
    return name;
  }

  private String getStateName(int stateId) {
    String name = "";
    try {
      name = getHelper().getStateDao().getStateName(stateId);
    } catch (SQLException e) {
    }
    return name;
  }

  /**
   * Gives a feature's parent group, or -1 (the root) when the lookup fails, so back navigation
   * then returns to the root.
   */
  private int getGroupId(int featureId) {
    int groupId = -1;
    try {
      groupId = getHelper().getFeatureDao().getGroupId(featureId);
    } catch (SQLException e) {
    }
    return groupId;
  }

  /**
   * Returns null if the helper throws SQLException.
   */
  private FeatureDao getFeatureDao() {
    FeatureDao dao = null;
    try {
      dao = getLucidActivity().getHelper().getFeatureDao();
    } catch (SQLException e) {
    }
    return dao;
  }

  private StateDao getStateDao() {
    StateDao dao = null;
    try {
      dao = getLucidActivity().getHelper().getStateDao();
    } catch (SQLException e) {
    }
    return dao;
  }

  // ------------------------------------------------------
  // Feature Tree Adapter
  // ------------------------------------------------------

  public class FeatureTreeAdapter extends BaseExpandableListAdapter {
    /**
     * View-type codes for the list's view recycling, numbered 0 to 3 to fit getGroupTypeCount;
     * they differ from the feature-type codes on Feature (1 multistate, 2 numeric, 3 grouping).
     */
    private static final int HISTORY_TYPE = 0;
    private static final int GROUPING_TYPE = 1;
    private static final int MULTISTATE_TYPE = 2;
    private static final int NUMERIC_TYPE = 3;

    private final LayoutInflater inflater;
    /**
     * Thumbnail size: 70 density-independent pixels converted to pixels for this screen.
     */
    private final int thumbDim;

    /**
     * Rows of the current level, replaced as a whole by setFeatureData.
     */
    private List<Feature> mFeatureData = new ArrayList<>();
    /**
     * Each multistate group's states, keyed by group position: getChildrenCount fills it and
     * getChild, getChildId and getChildView read it. Positions stay valid only until the next
     * setFeatureData clears it.
     */
    private SparseArray<List<State>> mStateData = new SparseArray<>();

    public FeatureTreeAdapter(Context context) {
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      thumbDim = DrawableUtils.getDensityPixels(getActivity(), 70);
    }

    private void setFeatureData(List<Feature> featureData) {
      mFeatureData = featureData;
      mStateData.clear();
    }

    @Override
    public Object getChild(int groupPos, int childPos) {
      // Assumes getChildrenCount has already loaded this position's states into the cache.
      return mStateData.get(groupPos).get(childPos);
    }

    @Override
    public long getChildId(int groupPos, int childPos) {
      return mStateData.get(groupPos).get(childPos).getId();
    }

    @Override
    public View getChildView(int groupPos, int childPos, boolean isLastChild, View convertView, ViewGroup parent) {
      View view = convertView;
      if (view == null) {
        view = newStateView(parent);
      }
      bindStateView(view, mStateData.get(groupPos).get(childPos), isLastChild);
      return view;
    }

    @Override
    public int getChildrenCount(int groupPos) {
      int count;

      // History, grouping and numeric rows never have children, so their states are never queried.
      int type = getGroupType(groupPos);
      if (type != MULTISTATE_TYPE) {
        count = 0;

      } else {
        List<State> states = mStateData.get(groupPos);
        if (states == null) {
          // A row's group id is its feature id, so this loads that feature's states; the first
          // call for a position queries the database and later calls use the cache.
          int featureId = (int) getGroupId(groupPos);
          mStateData.put(groupPos, states = getStates(featureId));
        }

        count = states.size();
      }

      return count;
    }

    @Override
    public Object getGroup(int groupPos) {
      return (mFeatureData != null) ? mFeatureData.get(groupPos) : null;
    }

    @Override
    public int getGroupCount() {
      return (mFeatureData != null) ? mFeatureData.size() : 0;
    }

    @Override
    public long getGroupId(int groupPos) {
      return mFeatureData.get(groupPos).getId();
    }

    @Override
    public int getGroupType(int groupPos) {
      int type;
      // Position 0 is the header only below the root, matching the row that getFeatures inserts.
      // Any feature type other than 1 or 2 is drawn as a grouping row.
      if (mGroupId != -1 && groupPos == 0) {
        type = HISTORY_TYPE;

      } else {
        Feature feature = mFeatureData.get(groupPos);

        if (feature.getFeatureType() == 1) {
          type = MULTISTATE_TYPE;
        } else if (feature.getFeatureType() == 2) {
          type = NUMERIC_TYPE;
        } else {
          type = GROUPING_TYPE;
        }
      }

      return type;
    }

    @Override
    public int getGroupTypeCount() {
      // Four layouts, one per type constant, so a recycled convertView always matches the type of
      // the row it is reused for.
      return 4;
    }

    @Override
    public View getGroupView(int groupPos, boolean isExpanded, View convertView, ViewGroup parent) {
      int groupType = getGroupType(groupPos);

      View view = convertView;
      // A view is inflated only when none is recycled; binding runs every time because a recycled
      // view still shows its previous row.
      if (view == null) {
        if (groupType == HISTORY_TYPE) {
          view = newHistoryView(parent);
        } else if (groupType == MULTISTATE_TYPE) {
          view = newMultistateView(parent);
        } else if (groupType == NUMERIC_TYPE) {
          view = newNumericView(parent);
        } else {
          view = newGroupingView(parent);
        }
      }

      if (groupType == HISTORY_TYPE) {
        bindHistoryView(view, (Feature) getGroup(groupPos));
      } else if (groupType == MULTISTATE_TYPE) {
        bindMultistateView(view, (Feature) getGroup(groupPos), isExpanded);
      } else if (groupType == NUMERIC_TYPE) {
        bindNumericView(view, (Feature) getGroup(groupPos));
      } else {
        bindGroupingView(view, (Feature) getGroup(groupPos));
      }

      return view;
    }

    @Override
    public boolean hasStableIds() {
      // Row ids are the database ids of features and states, which stay fixed for an item across
      // reloads.
      return true;
    }

    @Override
    public boolean isChildSelectable(int groupPos, int childPos) {
      return true;
    }

    /**
     * Fills a grouping row: its name, a fact-sheet icon when the player config enables text media
     * icons, and a tappable thumbnail loaded from the assets thumbs folder. Visibility is set in
     * both branches because the view may come from another row.
     */
    protected void bindGroupingView(View view, Feature feature) {
      ViewHolder viewHolder = (ViewHolder) view.getTag();

      // set name
      viewHolder.itemName.setText(feature.getName());

      // set media icons
      if (LucidPlayerConfig.featureListTextMediaIcons() && feature.getHasFactSheet()) {
        viewHolder.textMedia.setVisibility(View.VISIBLE);
      } else {
        viewHolder.textMedia.setVisibility(View.GONE);
      }

      // set thumbnail
      if (feature.getHasThumbnail()) {
        String path = AssetsUtils.getAssetsPath("/thumbs/" + feature.getThumbnailPath());
        ImageLoader.getInstance().loadImage(path, viewHolder.thumbnail, thumbDim);
        // The tags read by ThumbnailClickListener follow, marking this thumbnail as a feature
        // image for this feature id.
        viewHolder.thumbnail.setOnClickListener(new ThumbnailClickListener());

        viewHolder.thumbnail.setTag(R.id.item_type, ItemType.FEATURE);
        viewHolder.thumbnail.setTag(R.id.item_id, feature.getId());

        viewHolder.thumbnail.setVisibility(View.VISIBLE);
      } else {
        viewHolder.thumbnail.setVisibility(View.GONE);
      }
    }

    /**
     * The header's feature is the current group, so its own group id is the parent: the label
     * names that parent, or uses the plain back text when the parent is the root.
     */
    protected void bindHistoryView(View view, Feature feature) {
      ViewHolder viewHolder = (ViewHolder) view.getTag();

      // set name - parents name
      if (feature.getGroupId() != -1) {
        String parentName = getFeatureName(feature.getGroupId());
        viewHolder.itemName.setText(getString(R.string.feature_list_back_to, parentName));

      } else {
        viewHolder.itemName.setText(R.string.feature_list_back);
      }
    }

    /**
     * Same as a grouping row, plus an up arrow while the group is expanded and a down arrow while
     * it is collapsed.
     */
    protected void bindMultistateView(View view, Feature feature, boolean isExpanded) {
      ViewHolder viewHolder = (ViewHolder) view.getTag();

      // set name
      viewHolder.itemName.setText(feature.getName());

      // set arrow graphic
      if (isExpanded) {
        viewHolder.rightArrow.setImageResource(R.drawable.ic_circle_up);
      } else {
        viewHolder.rightArrow.setImageResource(R.drawable.ic_circle_down);
      }

      // set media icons
      if (LucidPlayerConfig.featureListTextMediaIcons() && feature.getHasFactSheet()) {
        viewHolder.textMedia.setVisibility(View.VISIBLE);
      } else {
        viewHolder.textMedia.setVisibility(View.GONE);
      }

      // set thumbnail
      if (feature.getHasThumbnail()) {
        String path = AssetsUtils.getAssetsPath("/thumbs/" + feature.getThumbnailPath());
        ImageLoader.getInstance().loadImage(path, viewHolder.thumbnail, thumbDim);
        viewHolder.thumbnail.setOnClickListener(new ThumbnailClickListener());

        viewHolder.thumbnail.setTag(R.id.item_type, ItemType.FEATURE);
        viewHolder.thumbnail.setTag(R.id.item_id, feature.getId());

        viewHolder.thumbnail.setVisibility(View.VISIBLE);
      } else {
        viewHolder.thumbnail.setVisibility(View.GONE);
      }
    }

    /**
     * Same as a grouping row with a fixed right arrow, since tapping a numeric row opens the
     * feature instead of expanding it.
     */
    protected void bindNumericView(View view, Feature feature) {
      ViewHolder viewHolder = (ViewHolder) view.getTag();

      // set name
      viewHolder.itemName.setText(feature.getName());

      // set arrow graphic
      viewHolder.rightArrow.setImageResource(R.drawable.ic_circle_right);

      // set media icons
      if (LucidPlayerConfig.featureListTextMediaIcons() && feature.getHasFactSheet()) {
        viewHolder.textMedia.setVisibility(View.VISIBLE);
      } else {
        viewHolder.textMedia.setVisibility(View.GONE);
      }

      // set thumbnail
      if (feature.getHasThumbnail()) {
        String path = AssetsUtils.getAssetsPath("/thumbs/" + feature.getThumbnailPath());
        ImageLoader.getInstance().loadImage(path, viewHolder.thumbnail, thumbDim);
        viewHolder.thumbnail.setOnClickListener(new ThumbnailClickListener());

        viewHolder.thumbnail.setTag(R.id.item_type, ItemType.FEATURE);
        viewHolder.thumbnail.setTag(R.id.item_id, feature.getId());

        viewHolder.thumbnail.setVisibility(View.VISIBLE);
      } else {
        viewHolder.thumbnail.setVisibility(View.GONE);
      }
    }

    /**
     * Binds a state row. The check box is given the state id and this fragment as its listener, so
     * toggling it reaches onStateSelected, and its checked mark is read from the player key on
     * every bind rather than kept in the view.
     */
    protected void bindStateView(View convertView, State state, boolean isLastChild) {
      ViewHolder viewHolder = (ViewHolder) convertView.getTag();
      final int stateId = state.getId();

      // set name
      viewHolder.itemName.setText(state.getName());

      // bind the check box to this state and its selection
      viewHolder.checkBox.setStateId(stateId);
      viewHolder.checkBox.setStateSelectionListener(FeaturesAvailableFragment.this);
      viewHolder.checkBox.setChecked(isStateSelected(stateId));

      // set media icons
      if (LucidPlayerConfig.featureListTextMediaIcons() && state.getHasFactSheet()) {
        viewHolder.textMedia.setVisibility(View.VISIBLE);
      } else {
        viewHolder.textMedia.setVisibility(View.GONE);
      }

      // set thumbnail
      if (state.getHasThumbnail()) {
        String path = AssetsUtils.getAssetsPath("/thumbs/" + state.getThumbnailPath());
        ImageLoader.getInstance().loadImage(path, viewHolder.thumbnail, thumbDim);
        viewHolder.thumbnail.setOnClickListener(new ThumbnailClickListener());

        // Tagged as a state image, so the viewer loads this state's images rather than a
        // feature's.
        viewHolder.thumbnail.setTag(R.id.item_type, ItemType.STATE);
        viewHolder.thumbnail.setTag(R.id.item_id, state.getId());

        viewHolder.thumbnail.setVisibility(View.VISIBLE);
      } else {
        viewHolder.thumbnail.setVisibility(View.GONE);
      }
    }

    /**
     * Each new-row method inflates its layout and stores a ViewHolder with just the views that
     * layout has, so the bind methods don't search the view tree again.
     */
    protected View newGroupingView(ViewGroup parent) {
      View view = inflater.inflate(R.layout.feature_list_grouping_row, parent, false);

      ViewHolder viewHolder = new ViewHolder();
      viewHolder.textMedia = (ImageView) view.findViewById(R.id.text_media);
      viewHolder.itemName = (TextView) view.findViewById(R.id.item_name);
      viewHolder.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);

      view.setTag(viewHolder);
      return view;
    }

    /**
     * The header row has only a name; the holder's other fields stay null, and bindHistoryView
     * uses only itemName.
     */
    protected View newHistoryView(ViewGroup parent) {
      View view = inflater.inflate(R.layout.feature_list_history_row, parent, false);

      ViewHolder viewHolder = new ViewHolder();
      viewHolder.itemName = (TextView) view.findViewById(R.id.item_name);

      view.setTag(viewHolder);
      return view;
    }

    protected View newMultistateView(ViewGroup parent) {
      View view = inflater.inflate(R.layout.feature_list_multistate_row, parent, false);

      ViewHolder viewHolder = new ViewHolder();
      viewHolder.textMedia = (ImageView) view.findViewById(R.id.text_media);
      viewHolder.itemName = (TextView) view.findViewById(R.id.item_name);
      viewHolder.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
      viewHolder.rightArrow = (ImageView) view.findViewById(R.id.right_arrow);

      view.setTag(viewHolder);
      return view;
    }

    protected View newNumericView(ViewGroup parent) {
      View view = inflater.inflate(R.layout.feature_list_numeric_row, parent, false);

      ViewHolder viewHolder = new ViewHolder();
      viewHolder.textMedia = (ImageView) view.findViewById(R.id.text_media);
      viewHolder.itemName = (TextView) view.findViewById(R.id.item_name);
      viewHolder.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
      viewHolder.rightArrow = (ImageView) view.findViewById(R.id.right_arrow);

      view.setTag(viewHolder);
      return view;
    }

    protected View newStateView(ViewGroup parent) {
      View view = inflater.inflate(R.layout.feature_list_state_row, parent, false);

      ViewHolder viewHolder = new ViewHolder();
      viewHolder.textMedia = (ImageView) view.findViewById(R.id.text_media);
      viewHolder.itemName = (TextView) view.findViewById(R.id.item_name);
      viewHolder.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
      viewHolder.checkBox = (StateCheckBox) view.findViewById(R.id.check_box);

      view.setTag(viewHolder);
      return view;
    }
  }

  /**
   * Shared by all five row layouts; any field whose view a layout lacks stays null.
   */
  private static class ViewHolder {
    ImageView textMedia;
    TextView itemName;
    ImageView thumbnail;
    StateCheckBox checkBox;
    ImageView rightArrow;
  }
}
