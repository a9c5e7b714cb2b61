/*
 * Carries a fixed int type, named by TYPE_ITEMS_CHANGED or TYPE_CONTENT_CHANGED, though the
 * constructor accepts any value.
 */
package com.talsaro.sugrcube.event;

public class CubeListEvent {

    public static final int TYPE_ITEMS_CHANGED = 0;
    public static final int TYPE_CONTENT_CHANGED = 1;

    private final int mType;

    public CubeListEvent(final int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
