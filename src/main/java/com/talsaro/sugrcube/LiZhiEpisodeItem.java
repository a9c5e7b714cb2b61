/*
 * Holds one LiZhi episode, filled in by Builder. The two ids are set in the Builder's constructor
 * and are final in both classes. Every other field is filled by a chained setter that returns the
 * builder. build() copies each builder field into a new item through the private constructor, so
 * later builder calls never change an item already built.
 */
package com.talsaro.sugrcube;

/**
 * One episode of a LiZhi station. radioId is the station's id, id the episode's own id; the cube
 * needs both to play it. Built with Builder.
 */
public class LiZhiEpisodeItem {
    private final String mRadioId;
    private final String mId;
    /**
     * Stays 0 unless duration() is called; LiZhiEpisodeListAdapter treats 0 or less as having no
     * length.
     */
    private int mDuration;
    private String mCreateDate;
    private String mDesc;
    private String mCoverUrl;
    private String mName;

    private LiZhiEpisodeItem(Builder builder) {
        mRadioId = builder.mRadioId;
        mId = builder.mId;
        mDuration = builder.mDuration;
        mCreateDate = builder.mCreateDate;
        mDesc = builder.mDesc;
        mCoverUrl = builder.mCoverUrl;
        mName = builder.mName;
    }

    public String getRadioId() {
        return mRadioId;
    }

    public String getId() {
        return mId;
    }

    /**
     * Length in seconds, 0 when the cube gave none.
     */
    public int getDuration() {
        return mDuration;
    }

    public String getCreateDate() {
        return mCreateDate;
    }

    public String getName() {
        return mName;
    }

    public static class Builder {
        private final String mRadioId;
        private final String mId;
        private int mDuration;
        private String mCreateDate;
        private String mDesc;
        private String mCoverUrl;
        private String mName;

        public Builder(String radioId, String id) {
            mRadioId = radioId;
            mId = id;
        }

        public Builder duration(int duration) {
            mDuration = duration;
            return this;
        }

        /**
         * The episode's creation date ("create_date").
         */
        public Builder createDate(String createDate) {
            mCreateDate = createDate;
            return this;
        }

        public Builder desc(String desc) {
            mDesc = desc;
            return this;
        }

        public Builder coverUrl(String coverUrl) {
            mCoverUrl = coverUrl;
            return this;
        }

        public Builder name(String name) {
            mName = name;
            return this;
        }

        /**
         * Each call makes a new item from the builder's current values, so one builder can yield
         * several equal items.
         */
        public LiZhiEpisodeItem build() {
            return new LiZhiEpisodeItem(this);
        }
    }
}
