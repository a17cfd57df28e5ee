/*
 * Marker type with no methods; StreamController implements it and MjpegInputStream holds it
 * weakly.
 */
package com.gallalio.android.stream;

public interface FrameListener {

}
