/*
 * Holds one final string, set at construction and returned by getSn.
 */
package com.talsaro.sugrcube.event;

public class CubeUpdatingEvent {

    private final String mSn;

    public CubeUpdatingEvent(final String sn) {
        mSn = sn;
    }

    public String getSn() {
        return mSn;
    }

}
