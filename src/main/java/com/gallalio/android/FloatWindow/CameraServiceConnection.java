/*
 * Connects the floating window to the camera service. On connect it stores the service from the
 * binder in the layout's shared cameraService field and asks it to refresh its status. On
 * disconnect it detaches the preview and clears that field.
 */
package com.gallalio.android.FloatWindow;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.gallalio.android.fuav.ServiceBinder;

final class CameraServiceConnection implements ServiceConnection {
    private final FloatingLayout layout;

    CameraServiceConnection(FloatingLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast only works for the binder that the USBCameraService bind in FloatingLayout
        // returns.
        ServiceBinder serviceBinder = (ServiceBinder) binder;
        layout.cameraService = serviceBinder.getService();
        layout.cameraService.refreshStatus();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        if (layout.cameraService != null) {
            layout.cameraService.detachPreview();
        }
        layout.cameraService = null;
    }
}
