package com.lanvirel.slap.sounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * 0 when the attribute is not set.
	 */
	public static int resolveColorAttr(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/**
	 * The resource id the attribute points at, 0 when it is not set.
	 */
	public static int resolveResourceAttr(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}

	/**
	 * The theme's primary text colour (the default colour of its state list).
	 */
	public static int getTextColor(Context context) {
		TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
		int color = a.getColor(0, Color.BLACK);
		a.recycle();
		return color;
	}

	public static Context getThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/**
	 * The active colour with its alpha scaled by the theme's disabledAlpha (0.5 when unset).
	 */
	public static int getInactiveColor(Context context, int activeColor) {
		TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
		float disabledAlpha = a.getFloat(0, 0.5f);
		a.recycle();
		int alpha = Math.round(Color.alpha(activeColor) * disabledAlpha);
		return (alpha << 24) | (activeColor & 0x00ffffff);
	}
}
