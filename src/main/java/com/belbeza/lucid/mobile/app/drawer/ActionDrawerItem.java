package com.belbeza.lucid.mobile.app.drawer;

/**
 * Row that runs an action; shows an icon and a title. The name identifies the action to
 * MainActivity and is not shown.
 */
public class ActionDrawerItem extends DrawerItem {

    /**
     * The icon and title are resource ids, resolved only when the row is drawn.
     */
    private final String mName;
    private final int mIconResId;
    private final int mTitleResId;

    public ActionDrawerItem(String name, int iconResId, int titleResId) {
        this.mName = name;
        this.mIconResId = iconResId;
        this.mTitleResId = titleResId;
    }

    public String getName() {
        return this.mName;
    }

    public int getIconResId() {
        return this.mIconResId;
    }

    public int getTitleResId() {
        return this.mTitleResId;
    }

    @Override
    public int getViewType() {
        return VIEW_TYPE_ACTION;
    }
}
