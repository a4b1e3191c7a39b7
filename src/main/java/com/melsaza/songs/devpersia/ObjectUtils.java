package com.melsaza.songs.devpersia;

/**
 * Small helpers on plain objects.
 */
final class ObjectUtils {
	private ObjectUtils() {
	}

	/**
	 * Null-safe equals: two nulls are equal, a null and a value are not.
	 */
	static boolean areEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
