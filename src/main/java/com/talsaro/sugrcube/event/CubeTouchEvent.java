/*
 * Carries one int type, with TYPE_TOUCH, TYPE_PREV and TYPE_NEXT as its named values; the
 * constructor stores any int without checking.
 */
package com.talsaro.sugrcube.event;

public class CubeTouchEvent {

    public static final int TYPE_TOUCH = 0;
    public static final int TYPE_PREV = 1;
    public static final int TYPE_NEXT = 2;

    private int mType;

    public CubeTouchEvent(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

}
