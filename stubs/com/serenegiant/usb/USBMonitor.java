// Stand-in for the UVC camera library's USB monitor, on Android's UsbManager: attach/detach
// broadcasts of devices that match the filters reach the listener; a permission request
// connects at once when permission is held, else asks UsbManager and connects (or cancels) on
// the answer broadcast (ACTION_USB_PERMISSION).
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class USBMonitor {
    public static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /**
     * This control block only holds the device and opens no UsbDeviceConnection, unlike the
     * library's, which opens one when it is created.
     */
    public static final class UsbControlBlock {
        private final UsbDevice device;

        UsbControlBlock(UsbDevice device) {
            this.device = device;
        }

        public UsbDevice getDevice() {
            return device;
        }
    }

    private final Context context;
    private final UsbManager manager;
    private final OnDeviceConnectListener listener;
    private final List<DeviceFilter> filters = new ArrayList<>();
    private final Map<UsbDevice, UsbControlBlock> blocks = new HashMap<>();
    private BroadcastReceiver receiver;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void setDeviceFilter(List<DeviceFilter> filters) {
        this.filters.clear();
        this.filters.addAll(filters);
    }

    /**
     * Only broadcasts are watched here, so a device already attached at registration gives no
     * onAttach. The library also checks the device list itself and reports such devices.
     */
    public synchronized void register() {
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null || !matches(device)) return;
                String action = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    listener.onAttach(device);
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    UsbControlBlock block = blocks.remove(device);
                    if (block != null) listener.onDisconnect(device, block);
                    listener.onDettach(device);
                } else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else {
                    listener.onCancel(device);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public synchronized void destroy() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        blocks.clear();
    }

    public void requestPermission(UsbDevice device) {
        if (manager.hasPermission(device)) {
            connect(device);
        } else {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        }
    }

    public List<UsbDevice> getDeviceList() {
        List<UsbDevice> result = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (matches(device)) result.add(device);
        }
        return result;
    }

    private boolean matches(UsbDevice device) {
        for (DeviceFilter filter : filters) {
            if (filter.matches(device)) return true;
        }
        return filters.isEmpty();
    }

    /**
     * Calls onConnect at once on the calling thread, which is the main thread when it comes from
     * the permission broadcast; the library delivers it from its own worker handler.
     */
    private void connect(UsbDevice device) {
        UsbControlBlock block = blocks.get(device);
        boolean created = block == null;
        if (created) {
            block = new UsbControlBlock(device);
            blocks.put(device, block);
        }
        listener.onConnect(device, block, created);
    }
}
