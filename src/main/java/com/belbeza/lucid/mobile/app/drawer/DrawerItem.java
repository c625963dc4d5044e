package com.belbeza.lucid.mobile.app.drawer;

/**
 * A row of the navigation drawer. The view type tells DrawerListAdapter which layout to use and
 * tells MainActivity what a click means.
 */
public abstract class DrawerItem {

    /**
     * The values must run from 0 to VIEW_TYPE_COUNT - 1, because the list uses them as indexes
     * into its recycler.
     */
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_DIVIDER = 1;
    public static final int VIEW_TYPE_VIEW = 2;
    public static final int VIEW_TYPE_KEY = 3;
    public static final int VIEW_TYPE_ACTION = 4;

    /**
     * Number of view types above.
     */
    public static final int VIEW_TYPE_COUNT = 5;

    public abstract int getViewType();
}
