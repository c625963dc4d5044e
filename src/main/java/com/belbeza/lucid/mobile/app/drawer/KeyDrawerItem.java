package com.belbeza.lucid.mobile.app.drawer;

/**
 * Row that selects a key; shows the key name and a check mark when it is the selected key.
 * Subclasses may override isChecked to follow the current selection.
 */
public class KeyDrawerItem extends DrawerItem {

    /**
     * Id of the key this row selects; read through getKeyId on a click.
     */
    private final int mKeyId;
    private final String mName;
    private final boolean mChecked;

    public KeyDrawerItem(int keyId, String name, boolean checked) {
        this.mKeyId = keyId;
        this.mName = name;
        this.mChecked = checked;
    }

    public int getKeyId() {
        return this.mKeyId;
    }

    public String getName() {
        return this.mName;
    }

    /**
     * Read each time the row is drawn; the adapter shows the check mark only while this is true.
     */
    public boolean isChecked() {
        return this.mChecked;
    }

    @Override
    public int getViewType() {
        return VIEW_TYPE_KEY;
    }
}
