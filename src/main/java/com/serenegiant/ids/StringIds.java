/*
 * Holds two fixed integer constants, referenced by name elsewhere.
 */
package com.serenegiant.ids;

public final class StringIds {
	public static final int firstStringId = 2131624073;
	public static final int secondStringId = 2131624091;
}
