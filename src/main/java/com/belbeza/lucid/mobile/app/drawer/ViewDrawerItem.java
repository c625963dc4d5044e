package com.belbeza.lucid.mobile.app.drawer;

/**
 * Row that switches the main pager to a view; shows the view name and a count badge.
 * Subclasses may override getName and getCount to compute both when the row is drawn.
 */
public class ViewDrawerItem extends DrawerItem {

    /**
     * Index of the main pager page that this row switches to.
     */
    private final int mViewIndex;
    private final String mName;
    /**
     * Held as text; a null or empty value means no badge.
     */
    private final String mCount;

    public ViewDrawerItem(int viewIndex, String name, String count) {
        this.mViewIndex = viewIndex;
        this.mName = name;
        this.mCount = count;
    }

    public int getViewIndex() {
        return this.mViewIndex;
    }

    public String getName() {
        return this.mName;
    }

    /**
     * Badge text; null or empty hides the badge.
     */
    public String getCount() {
        return this.mCount;
    }

    @Override
    public int getViewType() {
        return VIEW_TYPE_VIEW;
    }
}
