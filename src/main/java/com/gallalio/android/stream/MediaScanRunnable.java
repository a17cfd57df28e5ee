/*
 * Announces a saved snapshot by broadcasting a media-scan intent for controller.savedPath, asking
 * MediaScannerConnection to scan that path, and showing it in a long toast. savedPath is read when
 * run, not when the runnable is built.
 */
package com.gallalio.android.stream;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

final class MediaScanRunnable implements Runnable {
    final StreamController controller;

    MediaScanRunnable(StreamController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(controller.savedPath))));
        MediaScannerConnection.scanFile(controller.context, new String[]{controller.savedPath}, null, null);
        Toast.makeText(controller.context, controller.savedPath, Toast.LENGTH_LONG).show();
    }
}
