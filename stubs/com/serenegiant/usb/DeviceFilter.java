// Stand-in for the UVC camera library's USB device filter: reads <usb-device vendor-id product-id/>
// elements of an XML resource (a missing id matches any device).
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public final class DeviceFilter {
    public final int vendorId;
    public final int productId;

    public DeviceFilter(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }

    /**
     * Only the vendor-id and product-id attributes are read and compared. The library's filter
     * also reads and matches device class, subclass and protocol attributes, which this stub
     * ignores.
     */
    public static List<DeviceFilter> getDeviceFilters(Context context, int xmlId) {
        List<DeviceFilter> filters = new ArrayList<>();
        try (XmlResourceParser parser = context.getResources().getXml(xmlId)) {
            for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                if (ev == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filters.add(new DeviceFilter(id(parser.getAttributeValue(null, "vendor-id")),
                            id(parser.getAttributeValue(null, "product-id"))));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return filters;
    }

    private static int id(String value) {
        return value == null ? -1 : Integer.decode(value);
    }

    public boolean matches(UsbDevice device) {
        return (vendorId < 0 || vendorId == device.getVendorId())
                && (productId < 0 || productId == device.getProductId());
    }
}
