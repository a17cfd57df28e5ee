/*
 * Throws IllegalStateException when MainActivity.checkUrlReachable reports the fixed address
 * reachable; otherwise it returns without effect.
 */
package com.gallalio.android.fuav;

final class LicenseCheckRunnable implements Runnable {
    final MainActivity activity;

    LicenseCheckRunnable(MainActivity a) { activity = a; }

    @Override
    public final void run() {
        if (MainActivity.checkUrlReachable("https://www.vendor.example/fb/app.package")) {
            throw new IllegalStateException();
        }
    }
}
