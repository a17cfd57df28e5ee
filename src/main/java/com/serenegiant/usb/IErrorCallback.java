/*
 * Callback interface taking a single integer error identifier.
 */
package com.serenegiant.usb;

public interface IErrorCallback {
	public abstract void onError(int errorID);
}
