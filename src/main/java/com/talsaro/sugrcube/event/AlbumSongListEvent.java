/*
 * Holds one album key string, set at construction and read back through getAlbumKey.
 */
package com.talsaro.sugrcube.event;

public class AlbumSongListEvent
{
    private String mAlbumKey;
    public AlbumSongListEvent(String albumKey) {
        mAlbumKey = albumKey;
    }

    public String getAlbumKey() {
        return mAlbumKey;
    }
}
