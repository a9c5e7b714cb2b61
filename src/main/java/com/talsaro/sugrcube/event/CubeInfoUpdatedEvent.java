/*
 * Holds one final string, set at construction and exposed through getSn.
 */
package com.talsaro.sugrcube.event;

public class CubeInfoUpdatedEvent {

    private final String mSn;

    public CubeInfoUpdatedEvent(final String sn) {
        mSn = sn;
    }

    public String getSn() {
        return mSn;
    }

}
