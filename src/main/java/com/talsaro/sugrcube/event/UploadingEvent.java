/*
 * Carries a public int code, with FOLDER_CHANGED and FILE_CHANGED as its named values, plus a
 * public cube serial number string.
 */
package com.talsaro.sugrcube.event;

public class UploadingEvent {
    public static final int FOLDER_CHANGED = 0;
    public static final int FILE_CHANGED = 1;

    public int code;
    public String cubeSerialNum;

    public UploadingEvent(final int code, final String cubeSerialNum) {
        this.code = code;
        this.cubeSerialNum = cubeSerialNum;
    }

}
