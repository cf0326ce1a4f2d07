package com.lanvirel.slap.sounds;

public final class ObjectUtils {
	private ObjectUtils() {
	}

	/**
	 * Null-safe equals: two nulls are equal.
	 */
	public static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
