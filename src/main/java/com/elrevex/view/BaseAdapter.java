/*
 * Supplies the menu labels and content views for a HorizontalScrollMenu and relays page changes;
 * notifyDataSetChanged forwards to the menu given through setHorizontalScrollMenu, which must be
 * called first.
 */
package com.elrevex.view;

import android.view.View;

import java.util.List;

public abstract class BaseAdapter {
    public abstract void onPageChanged(int position, boolean smoothScroll);

    public abstract List<String> getMenuItems();

    public abstract List<View> getContentViews();

    private HorizontalScrollMenu mHorizontalScrollMenu;

    public void setHorizontalScrollMenu(HorizontalScrollMenu horizontalScrollMenu) {
        mHorizontalScrollMenu = horizontalScrollMenu;
    }

    public void notifyDataSetChanged() {
        mHorizontalScrollMenu.notifyDataSetChanged(this);
    }
}
