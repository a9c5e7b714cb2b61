/*
 * Bundles a string with three int measurements (loss, average milliseconds and grade), all set
 * once in the constructor and read back through getSn, getAvgMs and getGrade.
 */
package com.talsaro.sugrcube.event;

public class NetStatEvent {

    private String mSn;
    private int mLoss;
    private int mAvgMs;
    private int mGrade;

    public NetStatEvent(final String sn, final int loss, final int avgMs, final int grade) {
        mSn = sn;
        mLoss = loss;
        mAvgMs = avgMs;
        mGrade = grade;
    }

    public String getSn() {
        return mSn;
    }

    public int getAvgMs() {
        return mAvgMs;
    }

    public int getGrade() {
        return mGrade;
    }

}
