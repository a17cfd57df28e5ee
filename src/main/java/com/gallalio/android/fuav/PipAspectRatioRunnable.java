/*
 * Runs on the UI thread to fit the picture-in-picture window to the video size. It acts only on
 * API 26 and above, and only while the activity is in picture-in-picture mode.
 */
package com.gallalio.android.fuav;

import android.app.PictureInPictureParams;
import android.os.Build;
import android.util.Rational;

final class PipAspectRatioRunnable implements Runnable {
    final int width;
    final int height;

    final VideoSizeCallback owner;

    PipAspectRatioRunnable(VideoSizeCallback owner, int width, int height) {
        this.owner = owner;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if(owner.activity.isInPictureInPictureMode()) {
                    PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                    // A 640x480 video gives the ratio 640/480. The platform throws for ratios
                    // outside its allowed range, and the catch absorbs that so a size change never
                    // crashes the activity.
                    builder.setAspectRatio(new Rational(width, height));
                    owner.activity.setPictureInPictureParams(builder.build());
                }
            } catch(Exception ignored) {

            }
        }
    }
}
