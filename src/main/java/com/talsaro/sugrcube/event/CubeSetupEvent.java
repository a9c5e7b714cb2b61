/*
 * Holds an optional string; the no-argument constructor leaves it null, so getSn may return null.
 */
package com.talsaro.sugrcube.event;

public class CubeSetupEvent {

    private String mSn;

    public CubeSetupEvent() {
    }

    public CubeSetupEvent(String sn) {
        mSn = sn;
    }

    public String getSn() {
        return mSn;
    }

}
