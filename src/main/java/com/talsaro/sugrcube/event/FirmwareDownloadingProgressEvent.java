/*
 * Pairs a string with an int progress value; both are fixed at construction, and no range is
 * enforced on progress.
 */
package com.talsaro.sugrcube.event;

public class FirmwareDownloadingProgressEvent {

    private String mSn;
    private int mProgress;

    public FirmwareDownloadingProgressEvent(final String sn, final int progress) {
        mSn = sn;
        mProgress = progress;
    }

    public String getSn() {
        return mSn;
    }

    public int getProgress() {
        return mProgress;
    }

}
