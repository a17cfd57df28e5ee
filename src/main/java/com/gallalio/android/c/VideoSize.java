/*
 * Resolution and bitrate presets; setResolution maps each one to its AT+VIDEO command.
 */
package com.gallalio.android.c;

public enum VideoSize {
	Size_320x240, Size_640x480, Size_640x480_900k, Size_1280x720_1500k
}
