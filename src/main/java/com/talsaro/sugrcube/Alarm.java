/*
 * Holds one alarm: hour, minute, enabled flag, the days it repeats on and a ringtone MD5, plus
 * helpers that format the time and days for display. It is Serializable so a list of alarms can
 * travel as an intent extra, and copyFrom overwrites one alarm in place with another's values.
 */
package com.talsaro.sugrcube;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Alarm implements Serializable, Cloneable {
    public static final String DEFAULT_RINGTONE_NAME = "Marimba(Default)";
    public static final String DEFAULT_RINGTONE_MD5 = "";
    private int mHour;
    private int mMinute;
    private List<Week> mWeeksList;
    boolean mEnabled;
    
    /**
     * Starts as DEFAULT_RINGTONE_MD5 unless a caller sets another value.
     */
    private String mRingtoneMD5 = DEFAULT_RINGTONE_MD5; // optional field.
    
    public Alarm(int hour, int min, boolean enabled) {
        mHour = hour;
        mMinute = min;
        mEnabled = enabled;
        mWeeksList = new ArrayList<Week>();
    }

    /**
     * Copies the elements into this alarm's own list, so later changes to the passed list do not
     * reach it.
     */
    public void setWeekList(List<Week> list) {
        mWeeksList.clear();
        mWeeksList.addAll(list);
    }
    
    public void setHour(int hour) {
        mHour = hour;
    }
    
    public int getHour() {
        return mHour;
    }
    
    public void setMinute(int min) {
        mMinute = min;
    }
    
    public int getMinute() {
        return mMinute;
    }
    
    public boolean isEnabled() {
        return mEnabled;
    }
    
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
    
    public List<Week> getWeekList() {
        return mWeeksList;
    }

    /**
     * Pads each part to two digits: hour 7 and minute 5 give "07:05", while hour 13 and minute 30
     * give "13:30".
     */
    public String getReadableTime() {
        String h = Integer.toString(mHour);
        if (h.length() == 1) {
            h = "0" + h;
        }
        String m = Integer.toString(mMinute);
        if (m.length() == 1) {
            m = "0" + m;
        }
        
        return h + ":" + m;
    }

    public String getReadableWeekList() {
        String string;
        // Exactly seven entries shows the everyday string. Otherwise the day names are joined with
        // single spaces, so days named A and B build "A B " and the trailing space is cut to give
        // "A B"; no days give an empty string.
        if (mWeeksList.size() == 7) {
            string = AppContext.getInstance().getString(R.string.week_everyday);
        } else {
            StringBuilder builder = new StringBuilder();
            Week week;
            Iterator<Week> iter = mWeeksList.iterator();
            while (iter.hasNext()) {
                week = iter.next();
                builder.append(week.getName()).append(" ");
            }
            if (builder.length() > 0) {
                string = builder.substring(0, builder.length() - 1);
            } else {
                string = builder.toString();
            }
        }
        
        return string;
    }

	public void setRingtoneMD5(String md5) {
		this.mRingtoneMD5 = md5;
	}
	
	public String getRingtoneMD5() {
		return this.mRingtoneMD5;
	}

	public void copyFrom(Alarm src) {
		this.setHour(src.getHour());
		this.setMinute(src.getMinute());
		this.setEnabled(src.isEnabled());
		this.setWeekList(src.getWeekList());
		this.setRingtoneMD5(src.getRingtoneMD5());
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		
		return super.clone();
	}
}
