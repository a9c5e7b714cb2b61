package com.talsaro.sugrcube;

/**
 * One LiZhi tag inside a category: a numeric id and the name shown in the tag list.
 */
public class LiZhiTagItem {
    private final int mId;
    private String mName;

    public LiZhiTagItem(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
