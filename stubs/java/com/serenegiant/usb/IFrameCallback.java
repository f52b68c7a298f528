/*
 * Part of the stand-in for the USB (UVC) camera library, which no registry serves, written on
 * Android's UsbManager.
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {

    /** Called with each preview frame that the camera delivers. */
    void onFrame(ByteBuffer frame);
}
