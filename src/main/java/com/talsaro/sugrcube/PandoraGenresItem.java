/*
 * Holds one genre name for display by PandoraGenresListAdapter.
 */
package com.talsaro.sugrcube;

public class PandoraGenresItem {


    private final String mName;

    public PandoraGenresItem (String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
