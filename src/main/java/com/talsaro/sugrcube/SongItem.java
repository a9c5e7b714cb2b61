/*
 * Serializable record of a song's id, name and MD5 text. The MD5 counts as available only when it
 * is non-null and non-empty; it starts empty, so isAvailableMD5 is false until setMD5 gives a
 * non-empty value.
 */
package com.talsaro.sugrcube;

import java.io.Serializable;

public class SongItem implements Serializable {
    private String mName;
    private int mSongId;
    private String mMD5 = "";

    public SongItem(int songId, String name) {
        mSongId = songId;
        mName = name;
    }

    public int getSongId() {
        return mSongId;
    }

    public String getName() {
        return mName;
    }

    public void setMD5(String md5) {
        mMD5 = md5;
    }

    public String getMD5() {
        return mMD5;
    }

    public boolean isAvailableMD5() {
        return (mMD5 != null) && (mMD5.length() > 0);
    }
}
