package com.talsaro.sugrcube;

/**
 * A Douban channel group. The same instances serve as list entries and as map keys, so identity
 * equality is used.
 */
public class DoubanGroupItem {
    private int mGroupId;
    private String mName;

    public DoubanGroupItem(int groupId, String name) {
        mGroupId = groupId;
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
