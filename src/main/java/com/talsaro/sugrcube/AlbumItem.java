/*
 * Serializable value for one album: an id, name, key and song count set in the constructor. Only
 * name and key can be read, and only the name can be changed afterwards.
 */
package com.talsaro.sugrcube;

import java.io.Serializable;

public class AlbumItem implements Serializable {
    private String mName             = "";
    private int mId                  = 0;
    private String mKey              = "";
    private int mSongNum             = 0;

    public AlbumItem(int id, String name, String key, int songNum) {
        mId = id;
        mName = name;
        mKey = key;
        mSongNum = songNum;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public String getKey() {
        return mKey;
    }
}
