/*
 * Immutable value holding a row's label, icon resource id and arrow flag; all three are set once
 * in the constructor and only read afterwards.
 */
package com.talsaro.sugrcube;

public class AboutItem {
    private final String mName;
    private final int mIconResId;
    private final boolean mShowArrow;

    public AboutItem(String name, int id, boolean showArrow) {
        this.mName = name;
        this.mIconResId = id;
        this.mShowArrow = showArrow;
    }

    public int getIconResId() {
        return this.mIconResId;
    }

    public String getName() {
        return this.mName;
    }

    public boolean isShowArrow() {
        return this.mShowArrow;
    }
}
