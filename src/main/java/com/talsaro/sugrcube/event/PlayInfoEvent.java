/*
 * Carries a string, an int type and a PlayStatus, all set by the single constructor and read back
 * through getters; TYPE_SYNC and TYPE_EVENT are the named types.
 */
package com.talsaro.sugrcube.event;

import com.talsaro.sugrcube.PlayStatus;

public class PlayInfoEvent {

    public static final int TYPE_SYNC = 0;
    public static final int TYPE_EVENT = 1;
    public static final int TYPE_INVALID = -1;

    private final String mSn;
    /**
     * The TYPE_INVALID default is always overwritten by the constructor with the caller's value.
     */
    private int mType = TYPE_INVALID;
    private PlayStatus mPlayStatus;

    public PlayInfoEvent(final String sn, final int type, final PlayStatus playStatus) {
        mSn = sn;
        mType = type;
        mPlayStatus = playStatus;
    }

    public String getSn() {
        return mSn;
    }

    public int getType() {
        return mType;
    }

    public PlayStatus getPlayStatus() {
        return mPlayStatus;
    }

}
