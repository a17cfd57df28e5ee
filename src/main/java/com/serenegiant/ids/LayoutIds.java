/*
 * Holds two fixed integer constants, referenced by name elsewhere.
 */
package com.serenegiant.ids;

public final class LayoutIds {
	public static final int firstLayoutId = 2131427373;
	public static final int secondLayoutId = 2131427380;
}
