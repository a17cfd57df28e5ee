// Stand-in for the USB serial driver library's prober: every device opens as a serial port whose
// far end is the simulated camera board (CameraBoard).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public final class UsbSerialProber {
    public static UsbSerialDriver openUsbDevice(UsbManager manager, UsbDevice device) {
        return new UsbSerialDriver();
    }
}
