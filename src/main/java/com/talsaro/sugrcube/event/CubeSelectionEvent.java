/*
 * Holds one string from the constructor and returns it through getSerialNum; nothing else is
 * stored.
 */
package com.talsaro.sugrcube.event;

public class CubeSelectionEvent
{
    private String mSerialNum;

    public CubeSelectionEvent(final String serialNum)
    {
        mSerialNum = serialNum;
    }

    public String getSerialNum()
    {
        return mSerialNum;
    }
}
