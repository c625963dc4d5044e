/*
 * Supplies rows for a list of entities in two layouts: grouping entities (entity type 2) get a
 * header row that cannot be selected and may be tinted, and the rest get a row with name, optional
 * other name and thumbnail. Callers set the full list with setEntities. setFilterText runs
 * EntityFilter, whose results switch currentEntities between the full list and a filtered copy, so
 * every position-based method reads whichever list is active. Section indexing maps positions to a
 * space-plus-A-to-Z alphabet with a primary-strength collator. Thumbnail taps reach the
 * ThumbnailListener with the item type and id stored as view tags.
 */
package com.belbeza.lucid.mobile.app.adapter;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayerConfig;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoader;
import com.belbeza.lucid.mobile.app.listener.SearchListener;
import com.belbeza.lucid.mobile.app.listener.ThumbnailListener;
import com.belbeza.lucid.mobile.app.utils.AssetsUtils;
import com.belbeza.lucid.mobile.app.utils.DrawableUtils;
import com.belbeza.lucid.mobile.app.utils.SpannableUtils;
import com.belbeza.lucid.mobile.core.model.Entity;
import com.belbeza.lucid.mobile.core.model.ItemType;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EntityListAdapter extends BaseAdapter implements Filterable, SectionIndexer {

    /**
     * Section letters: index 0 is a space, which also collects empty names and names starting with
     * no letter, and indexes 1 to 26 are A to Z.
     */
    private static final String ALPHABET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private static final int ENTITY_TYPE = 0;
    private static final int GROUPING_TYPE = 1;

    private Context mContext;

    private SearchListener mSearchListener;
    private ThumbnailListener mThumbnailListener;

    private List<Entity> mEntities;
    /**
     * When true, every position-based method reads mFilteredEntities instead of mEntities;
     * publishResults sets both together.
     */
    private boolean mFiltered;
    private CharSequence mFilterText;
    private List<Entity> mFilteredEntities;

    private LayoutInflater inflater;
    private int thumbDim;

    private String[] alphabetArray;
    private Collator collator;
    private Filter filter;

    private boolean mColorGroupingEntities;
    /**
     * Maps a grouping entity's id to its assigned color; created only when group coloring is on,
     * and getColorForGroup returns before touching it otherwise.
     */
    private SparseIntArray mGroupColors;

    public EntityListAdapter(Context context) {
        mContext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        thumbDim = DrawableUtils.getDensityPixels(context, 70);

        // Cache the alphabet for subsequent use
        alphabetArray = new String[ALPHABET.length()];

        for (int i = 0; i < ALPHABET.length(); i++) {
            alphabetArray[i] = Character.toString(ALPHABET.charAt(i));
        }

        collator = Collator.getInstance();
        // Primary strength ignores case and accents, so "a", "A" and "á" all fall in the A
        // section.
        collator.setStrength(Collator.PRIMARY);

        mColorGroupingEntities = LucidPlayerConfig.colorGroupingEntities();
        if (mColorGroupingEntities) {
            mGroupColors = new SparseIntArray();
        }
    }

    public void setSearchListener(SearchListener searchListener) {
        this.mSearchListener = searchListener;
    }

    public void setThumbnailListener(ThumbnailListener thumbnailListener) {
        this.mThumbnailListener = thumbnailListener;
    }

    public List<Entity> getEntities() {
        return mEntities;
    }

    public void setEntities(List<Entity> entities) {
        this.mEntities = entities;
    }

    public boolean isFiltered() {
        return mFiltered;
    }

    public void setFiltered(boolean filtered) {
        this.mFiltered = filtered;
    }

    public CharSequence getFilterText() {
        return mFilterText;
    }

    public void setFilterText(CharSequence filterText) {
        this.mFilterText = filterText;
        // Filter computes results off the UI thread and applies them later through publishResults,
        // so the active list has not changed yet when this call returns.
        getFilter().filter(filterText);
    }

    private List<Entity> currentEntities() {
        return mFiltered ? mFilteredEntities : mEntities;
    }

    public List<Entity> getFilteredEntities() {
        return mFilteredEntities;
    }

    public void setFilteredEntities(List<Entity> filteredEntities) {
        this.mFilteredEntities = filteredEntities;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be attached before setEntities is
        // called.
        return (currentEntities() != null) ? currentEntities().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return ((position >= 0) && (position < getCount())) ? currentEntities().get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions give id 0 instead of throwing.
        return ((position >= 0) && (position < getCount())) ? currentEntities().get(position).getId().intValue() : 0L;
    }

    @Override
    public int getItemViewType(int position) {
        Entity entity = currentEntities().get(position);
        // entity type 2 denotes a grouping entity
        return (entity.getEntityType() == 2) ? GROUPING_TYPE : ENTITY_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        int type = getItemViewType(position);

        // A recycled view is reused as is; because getViewTypeCount reports two types, the list
        // hands back only a view inflated for the same type, so its ViewHolder suits the bind
        // method below.
        if (v == null) {
            if (type == GROUPING_TYPE) {
                v = newGroupingView(parent);
            } else {
                v = newEntityView(parent);
            }
        }

        if (type == GROUPING_TYPE) {
            bindGroupingView(v, currentEntities().get(position));
        } else {
            bindEntityView(v, currentEntities().get(position));
        }

        return v;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new EntityFilter();
        }
        return filter;
    }

    /**
     * Binary search for the first row whose name starts with the section letter, relying on the
     * active list being ordered by first letter in collator order. For Apple, Bee, Cat and section
     * 2 ("B"): pos 1 matches but is not the lower bound so j becomes 1, pos 0 sorts lower so i
     * becomes 1, the loop ends and 1 is returned. A letter after every name, such as "D", drives i
     * to the count and returns 3; an empty list returns 0.
     */
    public int getPositionForSection(int section) {
        int position;

        // Sections past "Z" have no position.
        if (section >= alphabetArray.length) {
            position = -1;
        } else {
            String letter = alphabetArray[section];
            int count = getCount();
            int i = 0, j = count;

            int pos = (i + j) / 2;

            while (pos < j) {
                String name = ((Entity) getItem(pos)).getName();
                int comp = compare(name, letter);
                if (comp == 0) {
                    // A match is returned only when nothing lower is left in range; otherwise the
                    // search narrows leftwards to find the first match.
                    if (i == pos) {
                        return pos;
                    } else {
                        j = pos;
                    }
                } else {
                    if (comp < 0) {
                        i = pos + 1;
                        if (i >= count) {                    // we have ran over the end of the array.
                            return count;                    // so return the size of all the items.. meaning none of the items are valid for this particular letter
                        }
                    } else {
                        j = pos;
                    }
                }

                pos = (i + j) / 2;
            }

            position = pos;
        }

        return position;
    }

    /**
     * Linear scan over the 27 letters; a name whose first character matches none of them, and any
     * position past the end, maps to section 0.
     */
    public int getSectionForPosition(int position) {
        if (position < getCount()) {
            String name = currentEntities().get(position).getName();
            int len = alphabetArray.length;

            for (int i = 0; i < len; i++) {
                if (compare(name, alphabetArray[i]) == 0) {
                    return i;
                }
            }
        }

        return 0;
    }

    public Object[] getSections() {
        return alphabetArray;
    }

    @Override
    public boolean isEnabled(int position) {
        // Grouping rows act as non-clickable headers.
        int type = getItemViewType(position);

        return (type == ENTITY_TYPE);
    }

    private void bindEntityView(View view, Entity entity) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        viewHolder.name.setText(entity.getName());

        // The second line is hidden when there is no other name, so the row shrinks to the name
        // alone.
        if (StringUtils.isNotBlank(entity.getOtherName())) {
            if (LucidPlayerConfig.italiciseOtherName()) {
                viewHolder.otherName.setText(SpannableUtils.getItalicisedSpannable(entity.getOtherName()));
            } else {
                viewHolder.otherName.setText(entity.getOtherName());
            }

            viewHolder.otherName.setVisibility(View.VISIBLE);
        } else {
            viewHolder.otherName.setVisibility(View.GONE);
        }

        if (entity.getHasThumbnail()) {
            String thumbPath = AssetsUtils.getAssetsPath("/thumbs/" + entity.getThumbnailPath());
            ImageLoader.getInstance().loadImage(thumbPath, viewHolder.thumbnail, thumbDim);
            // ThumbClickListener reads back the type and id tags set here when the thumbnail is
            // tapped.
            viewHolder.thumbnail.setOnClickListener(new ThumbClickListener());
            viewHolder.thumbnail.setTag(R.id.item_type, Byte.valueOf(ItemType.ENTITY));
            viewHolder.thumbnail.setTag(R.id.item_id, entity.getId());
            setVisibility(viewHolder.thumbnail, View.VISIBLE);
        } else {
            setVisibility(viewHolder.thumbnail, View.GONE);
        }
    }

    protected void bindGroupingView(View view, Entity entity) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        viewHolder.name.setText(entity.getName());

        if (entity.getHasThumbnail()) {
            String thumbPath = AssetsUtils.getAssetsPath("/thumbs/" + entity.getThumbnailPath());
            ImageLoader.getInstance().loadImage(thumbPath, viewHolder.thumbnail, thumbDim);
            viewHolder.thumbnail.setOnClickListener(new ThumbClickListener());
            viewHolder.thumbnail.setTag(R.id.item_type, Byte.valueOf(ItemType.ENTITY));
            viewHolder.thumbnail.setTag(R.id.item_id, entity.getId());
            viewHolder.thumbnail.setVisibility(View.VISIBLE);
            setVisibility(viewHolder.thumbnail, View.VISIBLE);
        } else {
            setVisibility(viewHolder.thumbnail, View.GONE);
        }

        // Tints the row background by multiplying it with the group's color; a null filter clears
        // any tint left on a recycled row.
        if (mColorGroupingEntities) {
            LinearLayout rowLayout = (LinearLayout) view.findViewById(R.id.row_layout);

            int groupColor = getColorForGroup(entity.getId());

            ColorFilter groupFilterColor = null;

            if (groupColor != -1) {
                groupFilterColor = new PorterDuffColorFilter(groupColor, PorterDuff.Mode.MULTIPLY);
            }

            rowLayout.getBackground().setColorFilter(groupFilterColor);
        }
    }

    private void setVisibility(View view, int visibility) {
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    private int compare(String word, String letter) {
        // An empty name is compared as a space, so it falls in section 0.
        String firstLetter = (word.length() == 0) ? " " : word.substring(0, 1);
        return collator.compare(firstLetter, letter);
    }

    private View newEntityView(ViewGroup parent) {
        View newView = inflater.inflate(R.layout.entity_list_row, parent, false);

        ViewHolder viewHolder = new ViewHolder();

        viewHolder.name = (TextView) newView.findViewById(R.id.name);
        viewHolder.otherName = (TextView) newView.findViewById(R.id.other_name);
        viewHolder.thumbnail = (ImageView) newView.findViewById(R.id.thumbnail);

        newView.setTag(viewHolder);

        return newView;
    }

    private View newGroupingView(ViewGroup parent) {
        View newView = inflater.inflate(R.layout.entity_group_row, parent, false);

        ViewHolder viewHolder = new ViewHolder();

        viewHolder.name = (TextView) newView.findViewById(R.id.name);
        viewHolder.thumbnail = (ImageView) newView.findViewById(R.id.thumbnail);

        newView.setTag(viewHolder);

        return newView;
    }

    /**
     * Grouping rows leave otherName null, so only bindEntityView uses it.
     */
    private static class ViewHolder {
        TextView name;
        TextView otherName;
        ImageView thumbnail;
    }

    /**
     * Colors are handed out in first-seen order and kept per entity id, so a group keeps its color
     * across rebinds and scrolling. With four colors in div_colors, the first group gets colors[0]
     * and the fifth gets colors[4 % 4], that is colors[0] again. The value -1 marks an id with no
     * color yet.
     */
    private synchronized int getColorForGroup(int entityId) {
        int result = -1;

        if (!mColorGroupingEntities) {
            return result;
        }

        int color = mGroupColors.get(entityId, -1);

        if (color == -1) {
            int size = mGroupColors.size();

            int[] colors = mContext.getResources().getIntArray(R.array.div_colors);
            color = colors[size % colors.length];

            mGroupColors.put(entityId, color);
        }

        result = color;

        return result;
    }

    private class ThumbClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            byte type = (Byte) view.getTag(R.id.item_type);
            int itemId = (Integer) view.getTag(R.id.item_id);

            if (mThumbnailListener != null) {
                mThumbnailListener.thumbnailClicked(type, itemId);
            }
        }
    }

    private class EntityFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence filter) {
            // The filter is lowercased here and each candidate is lowercased in contains, so
            // matching ignores case and is a substring match on name or other name.
            String filterString = filter.toString().toLowerCase(Locale.getDefault());

            FilterResults results = new FilterResults();

            // An empty filter leaves values null, which publishResults treats as unfiltered,
            // restoring the full list.
            if (StringUtils.isNotEmpty(filterString)) {
                List<Entity> filteredEntities = new ArrayList<>();

                // Scans the full list, not the previous filtered result, so each new filter text
                // starts from every entity.
                for (Entity entity : getEntities()) {
                    if (contains(entity.getName(), filterString) || contains(entity.getOtherName(), filterString)) {
                        filteredEntities.add(entity);
                    }
                }

                results.count = filteredEntities.size();
                results.values = filteredEntities;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Any non-null result, even an empty list, counts as filtered, so a search with no
            // matches shows no rows rather than the full list.
            boolean filtered = (filterResults.values != null) ? true : false;
            setFiltered(filtered);

            if (filtered) {
                setFilteredEntities((List<Entity>) filterResults.values);
            } else {
                setFilteredEntities(null);
            }

            // The listener learns only whether a filter is active, not how many rows matched.
            if (mSearchListener != null) {
                mSearchListener.searchResults(filtered);
            }
        }

        private boolean contains(String value, String filter) {
            // Blank values never match; lowercasing uses the default locale, as performFiltering
            // does.
            return !StringUtils.isBlank(value) && value.toLowerCase().contains(filter);
        }
    }
}
