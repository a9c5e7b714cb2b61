/*
 * Describes one song file to upload: fixed metadata set once through the Builder, plus a mutable
 * upload state and progress. It is Serializable so lists of it can travel in fragment arguments. A
 * null name becomes "unknown", artist and album default to "unknown", size to 0 and directory to
 * null.
 */
package com.talsaro.sugrcube;

import java.io.Serializable;

public class SongFileModel implements Serializable {
    /**
     * State codes that callers compare against; the file list treats waiting and progressing as
     * cancellable and skips done when queueing all.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_WAITING = 1;
    public static final int STATE_PROGRESSING = 2;
    public static final int STATE_DONE = 3;
    public static final int STATE_FAILED = 4;
    public static final int STATE_CANCELED = 5;

    private static final int INIT_PROGRESS = 0;

    private String mFilePath;
    private String mName;
    private String mArtist;
    private String mAlbum;
    /**
     * Held as an int; the file list adds these sizes into a long when totalling bytes.
     */
    private int mSize;
    private String mDirectory;

    private int mState = STATE_NORMAL;
    private int mProgress = INIT_PROGRESS;

    /**
     * Only Builder.build calls this, copying each builder field; state and progress start at their
     * defaults.
     */
    private SongFileModel(Builder builder) {
        this.mFilePath = builder.mFilePath;
        this.mName = builder.mName;
        this.mArtist = builder.mArtist;
        this.mAlbum = builder.mAlbum;
        this.mSize = builder.mSize;
        this.mDirectory = builder.mDirectory;
    }

    public String getName() {
        return mName;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public String getPath() {
        return mFilePath;
    }

    public int getSize() {
        return mSize;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    /**
     * Any progress report also forces the progressing state, even after done or failed, and the
     * value is not range-checked.
     */
    public void setProgress(int progress) {
        mProgress = progress;
        mState = STATE_PROGRESSING;
    }

    public int getProgress() {
        return mProgress;
    }

    public String getDirectory() {
        return mDirectory;
    }

    @Override
    public String toString() {
        return mName;
    }

    public static final class Builder {
        private static final String DEFAULT_ARTIST = "unknown";
        private static final String DEFAULT_ALBUM = "unknown";
        private static final String DEFAULT_NAME = "unknown";
        // mandatory
        private String mFilePath;
        private String mName;
        // optional
        private String mArtist = DEFAULT_ARTIST;
        private String mAlbum = DEFAULT_ALBUM;
        private int mSize;
        private String mDirectory;

        public Builder(String filePath, String name) {
            this.mFilePath = filePath;
            this.mName = name;
            if (this.mName == null) {
                this.mName = DEFAULT_NAME;
            }
        }

        public Builder artist(String artist) {
            // Passing null replaces the default, unlike a null name in the Builder constructor.
            this.mArtist = artist;
            return this;
        }

        public Builder album(String album) {
            this.mAlbum = album;
            return this;
        }

        public Builder size(int size) {
            this.mSize = size;
            return this;
        }

        public Builder directory(String directory) {
            this.mDirectory = directory;
            return this;
        }

        public SongFileModel build() {
            return new SongFileModel(this);
        }
    }
}
