/*
 * Holds one fixed integer constant, referenced by name elsewhere.
 */
package com.serenegiant.ids;

public final class DrawableIds {
	public static final int resourceId = 2131230945;
}
