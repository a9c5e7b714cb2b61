/*
 * Holds one folder's name, path, file count and upload state, the state being worked out from done
 * and total counters in setState. The folder adapter shows these fields and redraws when setState
 * reports a change.
 */
package com.talsaro.sugrcube;

import com.talsaro.sugrcube.tools.DebugUtils;

import java.io.Serializable;

public class SongFolderModel implements Serializable {
    private static final String TAG = SongFolderModel.class.getSimpleName();

    public static final int STATE_NORMAL = 0;
    public static final int STATE_PROGRESSING = 1;
    public static final int STATE_DONE = 2;
    public static final int STATE_ALL_DONE = 3;

    private final String mName;
    private final String mPath;
    private int mContainingFiles;

    private int mState = STATE_NORMAL;
    private int mDone = 0;
    private int mTotal = 0;

    public SongFolderModel(String name, String path) {
        mContainingFiles = 0;
        mName = name;
        mPath = path;
    }

    public String getName() {
        return mName;
    }

    public String getPath() {
        return mPath;
    }

    /**
     * Returns whether the caller should redraw. While progressing it updates only when done, total
     * or state differs. Otherwise it always reports a change and picks the state by comparing done
     * with the containing-file count, not with total: with 10 files, done 10 gives ALL_DONE, done
     * 4 gives DONE, and done 0 or 12 gives NORMAL.
     */
    public synchronized boolean setState(int done, int total, boolean isProgressing) {
        boolean changed = false;

        if (isProgressing) {
            if (done != mDone || total != mTotal || mState != STATE_PROGRESSING) {
                mDone = done;
                mTotal = total;
                mState = STATE_PROGRESSING;
                changed = true;
            }
        } else {
            mDone = done;
            mTotal = total;
            if (mDone != 0 && mDone == mContainingFiles) {
                mState = STATE_ALL_DONE;
                DebugUtils.d(TAG, "STATE_ALL_DONE");
                changed = true;
            } else if (mDone != 0 && mDone < mContainingFiles) {
                mState = STATE_DONE;
                DebugUtils.d(TAG, "STATE_DONE");
                changed = true;
            } else {
                mState = STATE_NORMAL;
                DebugUtils.d(TAG, "STATE_NORMAL");
                changed = true;
            }

        }

        return changed;
    }

    public int getState() {
        return mState;
    }

    public int getDone() {
        return mDone;
    }

    public int getTotal() {
        return mTotal;
    }

    /**
     * Should be set before a non-progressing setState, since with the default of 0 every done
     * count ends in NORMAL.
     */
    public void setContainingFiles(int containingFiles) {
        mContainingFiles = containingFiles;
    }

    public int getContainingFiles() {
        return mContainingFiles;
    }
}
