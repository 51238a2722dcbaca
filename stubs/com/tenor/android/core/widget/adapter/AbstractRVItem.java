// Stand-in for Tenor's AbstractRVItem: one row of a picker list, with its view type.
package com.tenor.android.core.widget.adapter;

public abstract class AbstractRVItem {
    private final int type;
    private int relativePosition;

    protected AbstractRVItem(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getRelativePosition() {
        return relativePosition;
    }

    public AbstractRVItem setRelativePosition(int relativePosition) {
        this.relativePosition = relativePosition;
        return this;
    }
}
