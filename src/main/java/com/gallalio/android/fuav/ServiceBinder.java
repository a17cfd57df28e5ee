/*
 * Binder that hands a USBCameraService reference to clients bound in the same process.
 */
package com.gallalio.android.fuav;

import android.os.Binder;

public final class ServiceBinder extends Binder {
    final USBCameraService service;
    public ServiceBinder(USBCameraService svc) { service = svc; }
    public final USBCameraService getService() { return service; }
}
