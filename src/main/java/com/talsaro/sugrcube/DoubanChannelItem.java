package com.talsaro.sugrcube;

/**
 * One Douban channel: its id, as the cube plays it, and its name.
 */
public class DoubanChannelItem {
    private int mId;
    private String mName;

    public DoubanChannelItem(int id, String name) {
        mId = id;
        mName = name;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
