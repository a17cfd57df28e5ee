/*
 * Declares no members; VideoRecorder keeps one in sink, which MessageHandler requires non-null.
 */
package com.gallalio.android.c;

public interface FrameSink {
}
