/*
 * Binds MainActivity to USBCameraService. On connect it takes the service from the ServiceBinder
 * and refreshes its status. On disconnect it detaches the preview and clears the reference that
 * the click listeners check for null.
 */
package com.gallalio.android.fuav;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class MainServiceConnection implements ServiceConnection {
    final MainActivity activity;

    MainServiceConnection(MainActivity act) {
        activity = act;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        ServiceBinder sb = (ServiceBinder) binder;
        activity.cameraService = sb.service;
        activity.cameraService.refreshStatus();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        if (activity.cameraService != null) activity.cameraService.detachPreview();
        activity.cameraService = null;
    }
}
