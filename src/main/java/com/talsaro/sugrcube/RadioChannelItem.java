/*
 * A serializable radio channel entry whose name and URI are fixed at construction, while the id,
 * language, area and the featured and dummy flags are set later through setters. mId holds
 * INVALID_ID until setId is called, and a custom station built only from name and URI keeps it.
 */
package com.talsaro.sugrcube;

import java.io.Serializable;

public class RadioChannelItem implements Serializable {
	
	public final static int INVALID_ID = -1;
    private int mId = INVALID_ID;
    private final String mName;
    private final String mUri;
    private String mLang;
    private String mArea;
    private boolean isFeatured = false;
    private boolean isDummy = false;


    public RadioChannelItem(String name, String uri) {
        mName = name;
        mUri = uri;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getUri() {
        return mUri;
    }

    public void setLang(String lang) {
        mLang = lang;
    }

    public String getLang() {
        return mLang;
    }
    
    public void setArea(String area) {
    	mArea = area;
    }
    
    public String getArea() {
    	return mArea;
    }
    
    public void setFeatured( boolean val ) {
    	isFeatured = val;
    }
    
    public boolean isFeatured() {
    	return isFeatured;
    }
    
    /**
     * A null or empty area counts as invalid. loadData in RadioChannelSelectionPage puts such
     * Chinese channels under a fixed fallback heading.
     */
    public boolean isValidArea() {
    	return mArea != null && mArea.length() > 0;
    }
    
    public void setIsDummy( boolean val ) {
    	isDummy = val;
    }
    
    public boolean isDummy() {
    	return isDummy;
    }
}
