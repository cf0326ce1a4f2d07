package com.lanvirel.slap.sounds;

import android.content.Context;
import android.content.res.Resources;

public final class ActivityTitles {
	private ActivityTitles() {
	}

	/**
	 * The string "<ClassName>_activity_title" of the class at that index of activity_000_classes.
	 * The app name when the index is out of range or the string is missing.
	 */
	public static String getTitleForIndex(Context context, int index) {
		Resources resources = context.getResources();
		String[] classNames = resources.getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classNames.length) {
			int titleId = resources.getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
			if (titleId != 0) {
				return resources.getString(titleId);
			}
		}
		return resources.getString(R.string.app_name);
	}
}
