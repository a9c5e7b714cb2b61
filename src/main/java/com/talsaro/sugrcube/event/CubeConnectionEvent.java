/*
 * Wraps one string, given at construction and returned unchanged by getSn.
 */
package com.talsaro.sugrcube.event;

public class CubeConnectionEvent {

    private String mSn;

    public CubeConnectionEvent(String sn) {
        mSn = sn;
    }

    public String getSn() {
        return mSn;
    }

}
