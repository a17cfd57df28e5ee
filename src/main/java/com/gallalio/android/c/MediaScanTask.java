/*
 * Makes the snapshot at the recorder's savePath visible to media apps, both through a scan
 * broadcast and through MediaScannerConnection. It then shows the path in a long toast. onFrame
 * posts it after the JPEG is closed.
 */
package com.gallalio.android.c;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

final class MediaScanTask implements Runnable {
	final VideoRecorder target;

	MediaScanTask(VideoRecorder target) {
		super();
		this.target = target;
	}

	@Override
	public final void run() {
		//noinspection deprecation
		this.target.context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(this.target.savePath))));
		MediaScannerConnection.scanFile(this.target.context, new String[] { this.target.savePath }, null, null);
		Toast.makeText(this.target.context, this.target.savePath, Toast.LENGTH_LONG).show();
	}
}
