/*
 * Items are added through ArrayAdapter's own methods. getItemViewType asks each item for its
 * getViewType, and getView uses that type to pick one of five row layouts and cast the item to the
 * matching class. isEnabled then uses the same type to block clicks on header and divider rows.
 * Because the view type count is reported, the list hands back only rows of the same type, which
 * is what lets getRow reuse a convertView without checking it.
 */
package com.belbeza.lucid.mobile.app.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

/**
 * Adapter of the navigation drawer list. Each item's view type picks its row layout; names,
 * counts and check marks are read from the items each time a row is drawn, so
 * notifyDataSetChanged shows their current values.
 */
public class DrawerListAdapter extends ArrayAdapter<DrawerItem> {

    /**
     * Created once and reused for every row inflated.
     */
    private final LayoutInflater mInflater;

    public DrawerListAdapter(Context context) {
        // Resource id 0, because getView builds every row itself and ArrayAdapter's default row
        // inflation is never reached.
        super(context, 0);
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value returned by getItemViewType (0 to 4), or the list cannot keep
        // rows of each type apart for reuse.
        return DrawerItem.VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return this.getItem(position).getViewType();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the list ask isEnabled row by row instead of treating every row as
        // clickable.
        return false;
    }

    /**
     * Header and divider rows cannot be clicked.
     */
    @Override
    public boolean isEnabled(int position) {
        int viewType = this.getItemViewType(position);
        // e.g. a key or action row returns true, and a header or divider row returns false.
        return viewType != DrawerItem.VIEW_TYPE_HEADER && viewType != DrawerItem.VIEW_TYPE_DIVIDER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DrawerItem item = this.getItem(position);
        View view;

        switch (item.getViewType()) {
            case DrawerItem.VIEW_TYPE_HEADER:
                view = this.getRow(convertView, R.layout.drawer_header_item, parent);
                ((TextView) view.findViewById(R.id.drawer_item_title)).setText(((HeaderDrawerItem) item).getName());
                break;

            case DrawerItem.VIEW_TYPE_VIEW:
                ViewDrawerItem viewItem = (ViewDrawerItem) item;
                view = this.getRow(convertView, R.layout.drawer_view_item, parent);
                ((TextView) view.findViewById(R.id.drawer_item_title)).setText(viewItem.getName());
                String count = viewItem.getCount();
                TextView countView = (TextView) view.findViewById(R.id.drawer_item_count);
                countView.setText(count);
                // A null or empty count hides the badge; a count such as "12" shows it.
                countView.setVisibility(StringUtils.isEmpty(count) ? View.GONE : View.VISIBLE);
                break;

            case DrawerItem.VIEW_TYPE_KEY:
                KeyDrawerItem keyItem = (KeyDrawerItem) item;
                view = this.getRow(convertView, R.layout.drawer_key_item, parent);
                ((TextView) view.findViewById(R.id.drawer_item_title)).setText(keyItem.getName());
                // INVISIBLE keeps the check mark's space in the layout, so checked and unchecked
                // rows lay out the same.
                view.findViewById(R.id.drawer_item_check).setVisibility(keyItem.isChecked() ? View.VISIBLE : View.INVISIBLE);
                break;

            case DrawerItem.VIEW_TYPE_ACTION:
                ActionDrawerItem actionItem = (ActionDrawerItem) item;
                view = this.getRow(convertView, R.layout.drawer_action_item, parent);
                ((ImageView) view.findViewById(R.id.drawer_item_icon)).setImageResource(actionItem.getIconResId());
                ((TextView) view.findViewById(R.id.drawer_item_title)).setText(actionItem.getTitleResId());
                break;

            default:
                // VIEW_TYPE_DIVIDER lands here, and so would any other type not handled above.
                view = this.getRow(convertView, R.layout.drawer_divider_item, parent);
                break;
        }

        return view;
    }

    /**
     * The list only passes back a convertView of the same view type, so it can be reused as is.
     */
    private View getRow(View convertView, int layoutResId, ViewGroup parent) {
        return convertView != null ? convertView : this.mInflater.inflate(layoutResId, parent, false);
    }
}
