package com.belbeza.lucid.mobile.app.drawer;

/**
 * Title row at the top of the drawer; shows the name of the selected key. Not clickable.
 */
public class HeaderDrawerItem extends DrawerItem {

    /**
     * The only field of a drawer item that can change; it changes through setName.
     */
    private String mName;

    public HeaderDrawerItem(String name) {
        this.mName = name;
    }

    public String getName() {
        return this.mName;
    }

    /**
     * The new name shows after the adapter's next notifyDataSetChanged.
     */
    public void setName(String name) {
        this.mName = name;
    }

    @Override
    public int getViewType() {
        return VIEW_TYPE_HEADER;
    }
}
