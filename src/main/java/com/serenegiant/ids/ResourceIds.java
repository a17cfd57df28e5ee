/*
 * Empty final class with no members and no state.
 */
package com.serenegiant.ids;

public final class ResourceIds {}
