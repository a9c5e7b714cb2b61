/*
 * Lists the seven weekdays, from Monday numbered 1 to Sunday numbered 7, each with a display name
 * from string resources.
 */
package com.talsaro.sugrcube;

public enum Week {
	/**
	 * The names are read once, when the enum is first loaded, so AppContext must already exist
	 * then, and a later change of language does not update them.
	 */
	MONDAY(AppContext.getInstance().getString(R.string.week_monday), 1),
	TUESDAY(AppContext.getInstance().getString(R.string.week_tuesday), 2),
	WEDNESDAY(AppContext.getInstance().getString(R.string.week_wednesday), 3),
	THURSDAY(AppContext.getInstance().getString(R.string.week_thursday), 4),
	FRIDAY(AppContext.getInstance().getString(R.string.week_friday), 5),
	SATURDAY(AppContext.getInstance().getString(R.string.week_saturday), 6),
	SUNDAY(AppContext.getInstance().getString(R.string.week_sunday), 7);

	private final String mName;
	private final int mSeq;

	Week(String name, int seq) {
		mName = name;
		mSeq = seq;
	}

	public int getSeq() {
		return mSeq;
	}

	public String getName() {
		return mName;
	}

}
