/*
 * Part of the stand-in for the USB (UVC) camera library, which no registry serves, written on
 * Android's UsbManager.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** One usb-device entry of a device filter XML resource; -1 matches any value. */
public final class DeviceFilter {

    private final int mVendorId;
    private final int mProductId;
    private final int mClass;
    private final int mSubclass;
    private final int mProtocol;

    /**
     * Reads only the five numeric attributes, unlike the library's DeviceFilter, which also reads
     * the manufacturer, product and serial name attributes and matches on them.
     */
    private DeviceFilter(XmlResourceParser parser) {
        mVendorId = intAttribute(parser, "vendor-id");
        mProductId = intAttribute(parser, "product-id");
        mClass = intAttribute(parser, "class");
        mSubclass = intAttribute(parser, "subclass");
        mProtocol = intAttribute(parser, "protocol");
    }

    /** The filters that the XML resource lists. */
    public static List<DeviceFilter> getDeviceFilters(Context context, int deviceFilterXmlId) {
        List<DeviceFilter> filters = new ArrayList<>();
        XmlResourceParser parser = context.getResources().getXml(deviceFilterXmlId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filters.add(new DeviceFilter(parser));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e("DeviceFilter", "Cannot read the device filter", e);
        } finally {
            parser.close();
        }
        return filters;
    }

    private static int intAttribute(XmlResourceParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? -1 : Integer.decode(value);
    }

    /** True when the device, or one of its interfaces, has the filter's class values. */
    boolean matches(UsbDevice device) {
        if ((mVendorId != -1 && device.getVendorId() != mVendorId)
                || (mProductId != -1 && device.getProductId() != mProductId)) {
            return false;
        }
        if (matches(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (matches(usbInterface.getInterfaceClass(), usbInterface.getInterfaceSubclass(),
                    usbInterface.getInterfaceProtocol())) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(int usbClass, int subclass, int protocol) {
        return (mClass == -1 || usbClass == mClass)
                && (mSubclass == -1 || subclass == mSubclass)
                && (mProtocol == -1 || protocol == mProtocol);
    }
}
