/*
 * A serializable radio group entry whose identity is its name alone. equals and hashCode use only
 * mName, so type, language and order never affect map lookups or indexOf. Its list position comes
 * from mOrder when sorted by RadioGroupSorter.
 */
package com.talsaro.sugrcube;

import java.io.Serializable;

public class RadioGroupItem implements Serializable {

	public static final int TYPE_USER = 0;
	public static final int TYPE_SELECTION = 1;

	public static final String LANG_NONE = "";
	public static final String LANG_EN = "en";
	public static final String LANG_CN = "cn";

	private final int mType;
	private final String mName;
	/**
	 * Starts as LANG_NONE until setLang is called.
	 */
	private String mLang = LANG_NONE;

	private int mOrder;

	public RadioGroupItem(String name, int type) {
		mName = name;
		mType = type;
	}

	public String getName() {
		return mName;
	}

	public int getType() {
		return mType;
	}

	public void setLang(String lang) {
		mLang = lang;
	}

	public String getLang() {
		return mLang;
	}

	@Override
	public int hashCode() {
		// Uses only the name, matching equals, so same-named items map to one HashMap key whatever
		// their type or order.
		return mName.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof RadioGroupItem) {
			RadioGroupItem obj = (RadioGroupItem) o;
			if (mName != null && mName.equals(obj.mName)) {
				return true;
			}
		}
		return false;
	}

	public void setOrder(int order) {
		mOrder = order;
	}

	public int getOrder() {
		return mOrder;
	}
}
