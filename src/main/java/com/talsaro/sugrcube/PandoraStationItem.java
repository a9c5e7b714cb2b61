package com.talsaro.sugrcube;

/**
 * A Pandora station (a user station or a genre station): its id and name.
 */
public class PandoraStationItem {
    private String mId;
    private String mName;

    public PandoraStationItem(String id, String name) {
        mId = id;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
