/*
 * Shows the features the player has chosen, each with its chosen states, in an expandable list
 * that the user can browse and toggle. refreshData loads features whose ids are in PlayerKey's
 * chosen-feature set into FeatureTreeAdapter. The adapter loads each group's states lazily the
 * first time the list asks for its child count. Group clicks pass a feature to the host's
 * ItemClickListener only when it has no child rows. A child click either opens the state's fact
 * sheet through that listener or toggles the state's selection in PlayerKey. Tapping a thumbnail
 * opens ImageViewerActivity with that item's images.
 */
package com.belbeza.lucid.mobile.app;

import android.app.Activity;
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
import com.j256.ormlite.stmt.Where;
import com.belbeza.lucid.mobile.LucidPlayerConfig;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.database.dao.FeatureDao;
import com.belbeza.lucid.mobile.app.database.dao.StateDao;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoader;
import com.belbeza.lucid.mobile.app.listener.ItemClickListener;
import com.belbeza.lucid.mobile.app.listener.StateSelectionListener;
import com.belbeza.lucid.mobile.app.tools.ExpandableListFragment;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.app.utils.AssetsUtils;
import com.belbeza.lucid.mobile.app.utils.DrawableUtils;
import com.belbeza.lucid.mobile.app.widget.StateCheckBox;
import com.belbeza.lucid.mobile.core.PlayerKey;
import com.belbeza.lucid.mobile.core.model.Feature;
import com.belbeza.lucid.mobile.core.model.FeatureImage;
import com.belbeza.lucid.mobile.core.model.Image;
import com.belbeza.lucid.mobile.core.model.State;
import com.belbeza.lucid.mobile.core.model.StateImage;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Implements StateSelectionListener so that the StateCheckBox in each state row reports its
 * toggles back through onStateSelected.
 */
public class FeaturesChosenFragment extends ExpandableListFragment
        implements MainActivity.MainFragment, StateSelectionListener {

    private static final String
            LOG_TAG = FeaturesChosenFragment.class.getSimpleName();
    /**
     * Set only when the host activity implements ItemClickListener; otherwise it stays null and
     * the click handlers forward nothing to it.
     */
    private ItemClickListener mItemClickListener;
    /**
     * Created in onActivityCreated. refreshData, the click handlers and onStateSelected all
     * dereference it, so they depend on that step having run first.
     */
    private FeatureTreeAdapter mTreeAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ItemClickListener) {
            mItemClickListener = (ItemClickListener) activity;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ExpandableListView lv = getListView();
        // Clears the default group indicator, since each row layout has its own arrow image that
        // the bind methods set. No choice mode is used because selection lives in PlayerKey and is
        // shown by the checkboxes.
        lv.setGroupIndicator(null);
        lv.setItemsCanFocus(false);
        lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
        lv.setCacheColorHint(Color.TRANSPARENT);
        // The adapter starts with an empty feature list; the rows are filled when onResume calls
        // refreshData.
        setListAdapter(mTreeAdapter = new FeatureTreeAdapter(getActivity()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the features_chosen_menu items do
        // not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.features_chosen_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.features_chosen_fragment, container,
                false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made elsewhere to the chosen feature or state sets
        // show up here.
        refreshData();
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        L.d(LOG_TAG, "setMenuVisibility(): visible: " + visible);
        // Reloads when the fragment's menu becomes visible; the getView check skips calls that
        // arrive before the view has been created.
        if (visible && (getView() != null)) {
            refreshData();
        }
    }

    @Override
    public boolean onGroupItemClick(ExpandableListView parent, View view,
            int pos, long id) {
        boolean handled = false;
        L.d(LOG_TAG, "onGroupItemClick(): pos: " + pos + ", id: " + id);
        if (mItemClickListener != null) {
            // Group ids are feature ids, because getGroupId returns Feature.getId().
            int featureId = (int) mTreeAdapter.getGroupId(pos);
            int childCount = mTreeAdapter.getChildrenCount(pos);
            // A feature is forwarded only when it has no chosen states. A group that has children
            // returns false, so the click is not marked handled. getChildrenCount may query the
            // database here if this group's states are not cached yet.
            if ((featureId >= 0) && (childCount == 0)) {
                mItemClickListener.itemClicked(ItemType.FEATURE, featureId);
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public boolean onChildItemClick(ExpandableListView parent, View view,
            int gpos, int cpos, long id) {
        L.d(LOG_TAG, "onChildItemClick(): gpos: " + gpos + ", cpos: " +
                cpos + ", id: " + id);
        if (mItemClickListener != null) {
            // Child ids are state ids, read from the State rows cached for this group.
            int stateId = (int) mTreeAdapter.getChildId(gpos, cpos);
            if (stateId >= 0) {
                try {
                    // A state with a fact sheet is opened through the listener. Otherwise its
                    // selection is flipped; for example, a selected state 12 leads to
                    // onStateSelected(12, false).
                    if (getStateDao().hasFactSheet(stateId)) {
                        mItemClickListener.itemClicked(ItemType.STATE,
                                stateId);
                    }
                    else {
                        boolean selected = isStateSelected(stateId);
                        onStateSelected(stateId, !selected);
                    }
                } catch (SQLException e) {
                    L.e(LOG_TAG, "SQLException: " + e.getMessage(), e);
                }
            }
        }
        // Always reports the click as handled, even when no listener is set or the query threw.
        return true;
    }

    @Override
    public boolean onBackButtonPressed() {
        return false;
    }

    @Override
    public void onStateSelected(int stateId, boolean selected) {
        // Called both from the child click path and from each row's StateCheckBox. The change is
        // stored in PlayerKey, and notifyDataSetChanged rebinds the rows so every checkbox reads
        // isStateSelected again.
        if (selected) {
            getPlayerKey().selectState(getApplicationContext(), stateId);
        }
        else {
            getPlayerKey().unselectState(getApplicationContext(), stateId);
        }
        mTreeAdapter.notifyDataSetChanged();
    }

    /**
     * Collapses each group by index, from 0 up to the adapter's group count. When the fragment has
     * no view, it logs a warning and does nothing.
     */
    public void collapseAll() {
        if (getView() == null) {
            L.w(LOG_TAG, "null view?");
        }
        else {
            ExpandableListView list = getListView();
            int count = list.getExpandableListAdapter().getGroupCount();
            for (int i = 0; i < count; i++) {
                list.collapseGroup(i);
            }
        }
    }

    /******************************************************* private methods */

    private void refreshData() {
        // Posted to the UI thread because setFeatureData must run on the thread that owns the UI.
        // The feature query in getFeatures therefore also runs there, inside run().
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replacing the feature list also clears the cached states, so each group's states
                // are queried again on the next getChildrenCount.
                mTreeAdapter.setFeatureData(getFeatures());
                mTreeAdapter.notifyDataSetChanged();
            }
        });
    }

    private List<Feature> getFeatures() {
        // Loads only the features whose ids are in PlayerKey's chosen-feature set.
        Set<Integer> filterSet = getPlayerKey().getFeaturesChosenIdSet();
        List<Feature> features = getFeatureDao().getFeatures(filterSet);
        return features;
    }

    private List<State> getStates(int featureId) {
        // Limits the states to this feature and to PlayerKey's chosen-state set, giving feature_id
        // = featureId AND _id IN chosenStateIds.
        Set<Integer> chosenStateIds = getPlayerKey().getStatesChosenIdSet();
        List<State> states = null;
        try {
            QueryBuilder<State,Integer> qb = getStateDao().queryBuilder();
            Where<State,Integer> where = qb.where();
            where.eq("feature_id", featureId);
            where.and();
            where.in("_id", chosenStateIds);
            states = getStateDao().query(qb.prepare());
        } catch (SQLException e) {
            // The error is logged and states stays null, which is what the method then returns.
            L.e(LOG_TAG, "error getting states for feature: " + featureId);
        }

        return states;
    }

    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    public LucidActivity getLucidActivity() {
        return (LucidActivity) getActivity();
    }

    public PlayerKey getPlayerKey() {
        return getLucidActivity().getPlayerKey();
    }

    /**
     * Returns null if the database helper throws SQLException, and nothing is logged. getStateDao
     * below behaves the same way.
     */
    public FeatureDao getFeatureDao() {
        FeatureDao dao = null;
        try {
            dao = getLucidActivity().getHelper().getFeatureDao();
        } catch (SQLException e) {
            // ignore
        }
        return dao;
    }

    public StateDao getStateDao() {
        StateDao dao = null;
        try {
            dao = getLucidActivity().getHelper().getStateDao();
        } catch (SQLException e) {
            // ignore
        }
        return dao;
    }

    /**
     * Picks the title and image list for a state or a feature, according to the ItemType tag, and
     * starts ImageViewerActivity. Both image lists are copied into an ArrayList<Image> because
     * putParcelableArrayListExtra takes that type.
     */
    private void showImageViewer(byte itemType, int itemId) {
        try {
            String        title;
            ArrayList<Image> images;
            // Any item type other than STATE is handled as a feature.
            if (itemType == ItemType.STATE) {
                title = getStateName(itemId);
                List<StateImage> stateImages =
                        getLucidActivity().getHelper().getStateImageDao()
                        .getImagesForState(itemId);
                images = new ArrayList<Image>(stateImages);
            }
            else {
                title = getFeatureName(itemId);
                List<FeatureImage> featureImages =
                        getLucidActivity().getHelper().getFeatureImageDao()
                        .getImagesForFeature(itemId);
                images = new ArrayList<Image>(featureImages);
            }
            Intent intent = new Intent(getActivity(),
                    ImageViewerActivity.class);
            intent.putExtra("title", title);
            intent.putParcelableArrayListExtra("images", images);
            // The viewer opens at the first image.
            intent.putExtra("index", 0);
            startActivity(intent);
        } catch (SQLException e) {
            L.e(LOG_TAG, "exception getting images: " + e.getMessage(), e);
        }
    }

    private String getFeatureName(int featureId) {
        // Falls back to the empty string when the name lookup throws.
        String s = "";
        try {
            s = getFeatureDao().getFeatureName(featureId);
        } catch (SQLException e) {
            // ignore
        }
        return s;
    }

    private String getStateName(int stateId) {
        String s = "";
        try {
            s = getStateDao().getStateName(stateId);
        } catch (SQLException e) {
            // ignore
        }
        return s;
    }

    private boolean isStateSelected(int stateId) {
        return getPlayerKey().isStateSelected(stateId);
    }

    /**************************************************** inner class defs */

    private static class ItemType {
        public static final byte FEATURE = 1;
        public static final byte STATE = 2;
    }

    /**
     * Caches a row's child views in the row's tag. checkBox is set only for state rows, and
     * rightArrow only for group rows.
     */
    private static class ViewHolder {
        ImageView    textMedia;
        TextView     itemName;
        ImageView    thumbnail;
        StateCheckBox checkBox;
        ImageView    rightArrow;
    }

    /**
     * Reads the item type and id tags that the bind methods set together with this listener. A
     * tapped thumbnail therefore opens the images of the item that row was last bound to. The
     * casts unbox the Byte and Integer that setTag autoboxed.
     */
    private class ThumbnailClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            byte itemType = (Byte) view.getTag(R.id.item_type);
            int  itemId = (Integer) view.getTag(R.id.item_id);
            showImageViewer(itemType, itemId);
        }
    }

    /**
     * Groups are the chosen features and children are each feature's chosen states. Two group view
     * types let the list recycle numeric and multistate rows separately.
     */
    public class FeatureTreeAdapter extends BaseExpandableListAdapter {

        /**
         * Returned by getGroupType. Both values must stay in the range 0 to getGroupTypeCount() -
         * 1.
         */
        private static final int MULTISTATE_TYPE = 0;
        private static final int NUMERIC_TYPE    = 1;

        private List<Feature>            mFeatureData = new ArrayList<Feature>();
        /**
         * State lists keyed by group position. getChildrenCount fills them lazily and
         * setFeatureData empties them. getChild, getChildId and getChildView only read this cache,
         * so they rely on getChildrenCount having run for that group first.
         */
        private SparseArray<List<State>> mStateData   =
                new SparseArray<List<State>>();
        private LayoutInflater inflater;
        private int            thumbDim;

        public FeatureTreeAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Thumbnail size, in pixels, for 70 density-independent units; it is passed to the
            // image loader for every thumbnail.
            thumbDim = DrawableUtils.getDensityPixels(getActivity(), 70);
        }

        /* must be called on thread owning UI */
        private void setFeatureData(List<Feature> data) {
            mFeatureData = data;
            // Cached states are tied to group positions in the old list, so they are dropped
            // whenever the list is replaced.
            mStateData.clear();
        }

        @Override
        public Object getChild(int groupPos, int childPos) {
            return mStateData.get(groupPos).get(childPos);
        }

        @Override
        public long getChildId(int groupPos, int childPos) {
            return mStateData.get(groupPos).get(childPos).getId();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = newStateView(parent);
            }
            bindStateView(view, mStateData.get(groupPosition)
                    .get(childPosition));
            return view;
        }

        @Override
        public int getChildrenCount(int groupPos) {
            List<State> states = mStateData.get(groupPos);
            if (states == null) {
                int featureId = (int) getGroupId(groupPos);
                // The first request for a group runs the state query and stores the result under
                // that group's position.
                mStateData.put(groupPos, states = getStates(featureId));
            }
            return states.size();
        }

        @Override
        public Object getGroup(int groupPos) {
            return mFeatureData.get(groupPos);
        }

        @Override
        public int getGroupCount() {
            // A null feature list counts as zero groups.
            return mFeatureData != null ? mFeatureData.size() : 0;
        }

        @Override
        public long getGroupId(int groupPos) {
            return mFeatureData.get(groupPos).getId();
        }

        @Override
        public int getGroupType(int groupPos) {
            // Any feature type other than 2, including unknown values, gets the multistate layout.
            Feature feature = mFeatureData.get(groupPos);
            // feature type 2 is a numeric feature
            return (feature.getFeatureType() != 2)
                    ? MULTISTATE_TYPE : NUMERIC_TYPE;
        }

        @Override
        public int getGroupTypeCount() {
            // Must equal the number of distinct values getGroupType returns, so the list keeps one
            // recycle pool per row layout.
            return 2;
        }

        @Override
        public View getGroupView(int groupPos, boolean isExpanded,
                View convertView, ViewGroup parent) {
            // A recycled convertView comes from this group type's pool and already has the
            // matching layout. Only a new view needs the layout chosen.
            int  groupType = getGroupType(groupPos);
            View view = convertView;
            if (view == null) {
                if (groupType == NUMERIC_TYPE) {
                    view = newNumericView(parent);
                }
                else {
                    view = newMultistateView(parent);
                }
            }
            if (groupType == NUMERIC_TYPE) {
                bindNumericView(view, mFeatureData.get(groupPos));
            }
            else {
                bindMultistateView(view, mFeatureData.get(groupPos),
                        isExpanded);
            }
            return view;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are database ids of features and states, so they stay stable across refreshes.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPos, int childPosition) {
            // Every state row is selectable, which lets onChildItemClick receive the click.
            return true;
        }

        /********************************************* protected methods */

        protected void bindMultistateView(View view, Feature feature,
                boolean isExpanded) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();

            // Uses the list name when it is non-empty, and otherwise the feature's name.
            if (StringUtils.isNotEmpty(feature.getListName())) {
                viewHolder.itemName.setText(feature.getListName());
            }
            else {
                viewHolder.itemName.setText(feature.getName());
            }

            // The arrow points up for an expanded group and down for a collapsed one.
            if (isExpanded) {
                viewHolder.rightArrow.setImageResource(
                        R.drawable.ic_circle_up);
            }
            else {
                viewHolder.rightArrow.setImageResource(
                        R.drawable.ic_circle_down);
            }

            // The fact-sheet icon is shown only when the config flag is on and the feature has a
            // fact sheet.
            if (LucidPlayerConfig.featureListTextMediaIcons() &&
                    feature.getHasFactSheet()) {
                viewHolder.textMedia.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.textMedia.setVisibility(View.GONE);
            }

            if (feature.getHasThumbnail()) {
                // Thumbnail files are looked up under /thumbs/ in the assets path.
                String path = AssetsUtils.getAssetsPath("/thumbs/" +
                        feature.getThumbnailPath());
                ImageLoader.getInstance().loadImage(path,
                        viewHolder.thumbnail, thumbDim);
                // Visibility and tags are set in both branches because the row may be a recycled
                // view last bound to a different item.
                viewHolder.thumbnail.setOnClickListener(
                        new ThumbnailClickListener());
                viewHolder.thumbnail.setTag(R.id.item_type,
                        ItemType.FEATURE);
                viewHolder.thumbnail.setTag(R.id.item_id,
                        feature.getId());
                viewHolder.thumbnail.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.thumbnail.setVisibility(View.GONE);
            }
        }

        /**
         * Binds the same way as bindMultistateView, except the arrow is always the right-pointing
         * icon, whatever the group's expanded state.
         */
        protected void bindNumericView(View view, Feature feature) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();

            if (StringUtils.isNotEmpty(feature.getListName())) {
                viewHolder.itemName.setText(feature.getListName());
            }
            else {
                viewHolder.itemName.setText(feature.getName());
            }

            viewHolder.rightArrow.setImageResource(R.drawable.ic_circle_right);

            if (LucidPlayerConfig.featureListTextMediaIcons() &&
                    feature.getHasFactSheet()) {
                viewHolder.textMedia.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.textMedia.setVisibility(View.GONE);
            }

            if (feature.getHasThumbnail()) {
                String path = AssetsUtils.getAssetsPath("/thumbs/" +
                        feature.getThumbnailPath());
                ImageLoader.getInstance().loadImage(path,
                        viewHolder.thumbnail, thumbDim);
                viewHolder.thumbnail.setOnClickListener(
                        new ThumbnailClickListener());
                viewHolder.thumbnail.setTag(R.id.item_type, ItemType.FEATURE);
                viewHolder.thumbnail.setTag(R.id.item_id, feature.getId());
                viewHolder.thumbnail.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.thumbnail.setVisibility(View.GONE);
            }
        }

        protected void bindStateView(View view, State state) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            int stateId = state.getId();
            viewHolder.itemName.setText(state.getName());
            // The checkbox carries its state id and reports toggles to this fragment's
            // onStateSelected.
            viewHolder.checkBox.setStateId(stateId);
            viewHolder.checkBox.setStateSelectionListener(
                    FeaturesChosenFragment.this);
            // The checked status is read from PlayerKey on every bind, so recycled rows show the
            // current selection.
            viewHolder.checkBox.setChecked(isStateSelected(stateId));

            if (LucidPlayerConfig.featureListTextMediaIcons() &&
                    state.getHasFactSheet()) {
                viewHolder.textMedia.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.textMedia.setVisibility(View.GONE);
            }

            if (state.getHasThumbnail()) {
                String path = AssetsUtils.getAssetsPath("/thumbs/" +
                        state.getThumbnailPath());
                ImageLoader.getInstance().loadImage(path,
                        viewHolder.thumbnail, thumbDim);
                viewHolder.thumbnail.setOnClickListener(
                        new ThumbnailClickListener());
                viewHolder.thumbnail.setTag(R.id.item_type, ItemType.STATE);
                viewHolder.thumbnail.setTag(R.id.item_id, state.getId());
                viewHolder.thumbnail.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.thumbnail.setVisibility(View.GONE);
            }
        }

        /**
         * Row layout for multistate features; its holder has no checkbox.
         */
        protected View newMultistateView(ViewGroup parent) {
            View view = inflater.inflate(R.layout.feature_list_multistate_row,
                    parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.textMedia = (ImageView) view.findViewById(
                    R.id.text_media);
            viewHolder.itemName = (TextView) view.findViewById(
                    R.id.item_name);
            viewHolder.thumbnail = (ImageView) view.findViewById(
                    R.id.thumbnail);
            viewHolder.rightArrow = (ImageView) view.findViewById(
                    R.id.right_arrow);
            view.setTag(viewHolder);

            return view;
        }

        protected View newNumericView(ViewGroup parent) {
            View view = inflater.inflate(R.layout.feature_list_numeric_row,
                    parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.textMedia = (ImageView) view.findViewById(
                    R.id.text_media);
            viewHolder.itemName = (TextView) view.findViewById(
                    R.id.item_name);
            viewHolder.thumbnail = (ImageView) view.findViewById(
                    R.id.thumbnail);
            viewHolder.rightArrow = (ImageView) view.findViewById(
                    R.id.right_arrow);
            view.setTag(viewHolder);

            return view;
        }

        /**
         * A state row has no arrow, so its holder's rightArrow stays null, and bindStateView never
         * uses it.
         */
        protected View newStateView(ViewGroup parent) {
            View view = inflater.inflate(R.layout.feature_list_state_row,
                    parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.textMedia = (ImageView) view.findViewById(
                    R.id.text_media);
            viewHolder.itemName = (TextView) view.findViewById(
                    R.id.item_name);
            viewHolder.thumbnail = (ImageView) view.findViewById(
                    R.id.thumbnail);
            viewHolder.checkBox = (StateCheckBox) view.findViewById(
                    R.id.check_box);
            view.setTag(viewHolder);

            return view;
        }
    }
}
