/*
 * Stand-in for the carousel layout manager library (not served): a plain list layout in the given
 * orientation that keeps the members the app calls. No carousel scaling or snapping.
 */
package com.azoft.carousellayoutmanager;

import androidx.recyclerview.widget.LinearLayoutManager;

public class CarouselLayoutManager extends LinearLayoutManager {
    public static final int VERTICAL = LinearLayoutManager.VERTICAL;

    public CarouselLayoutManager(int orientation) {
        super(null, orientation, false);
    }

    /** A plain list shows every item, so the limit is not applied. */
    public void setMaxVisibleItems(int maxVisibleItems) {
    }
}
