package com.talsaro.sugrcube;

/**
 * One LiZhi station (podcast): its string id, name, cover thumbnail url and description.
 */
public class LiZhiStationItem {
    private final String mId;
    private String mName;
    private String mUrl;
    private String mDesc;

    public LiZhiStationItem(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * The cover thumbnail url ("cover_thumb").
     */
    public void setUrl(String url) {
        mUrl = url;
    }

    public void setDesc(String desc) {
        mDesc = desc;
    }

    public String getDesc() {
        return mDesc;
    }
}
