// Stand-in for the USB serial driver library's port: bytes written go to the simulated camera
// board (CameraBoard), reads return its answers.
package com.hoho.android.usbserial.driver;

import java.io.IOException;

public class UsbSerialDriver {
    public static final int PARITY_NONE = 0;
    private CameraBoard board;

    public void open() throws IOException {
        board = new CameraBoard();
    }

    public void close() throws IOException {
        board = null;
    }

    /**
     * All arguments are ignored here; the library's driver applies them to the port.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
    }

    public int read(byte[] dest, int timeoutMillis) throws IOException {
        return board().read(dest, timeoutMillis);
    }

    public int write(byte[] src, int timeoutMillis) throws IOException {
        board().write(src);
        return src.length;
    }

    private CameraBoard board() throws IOException {
        CameraBoard b = board;
        if (b == null) {
            throw new IOException("port not open");
        }
        return b;
    }
}
