package com.belbeza.lucid.mobile.app.drawer;

/**
 * Separator line between drawer sections. Not clickable.
 */
public class DividerDrawerItem extends DrawerItem {

    @Override
    public int getViewType() {
        // DrawerListAdapter draws this type, and any unknown type, with the divider layout.
        return VIEW_TYPE_DIVIDER;
    }
}
