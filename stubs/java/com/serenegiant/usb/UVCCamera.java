/*
 * Plain stand-in for a USB video camera and its native driver, which no registry serves: it
 * keeps the settings that the app gives it, and hands the frames that the device delivers
 * (receiveFrame, called by the host) to the frame callback while the preview runs.
 */
package com.serenegiant.usb;

import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UVCCamera {

    public static final int FRAME_FORMAT_YUYV = 0;

    /** Preview sizes that the device offers, as width and height. */
    private static final int[][] PREVIEW_SIZES = {{640, 480}, {320, 240}};

    private static final List<UVCCamera> sPreviewing = new CopyOnWriteArrayList<>();

    private USBMonitor.UsbControlBlock mCtrlBlock;
    private Surface mPreviewDisplay;
    private IFrameCallback mFrameCallback;
    private int mBrightness;

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        mCtrlBlock = ctrlBlock;
    }

    /**
     * Only the size is checked in this stub; frameFormat is ignored.
     */
    public void setPreviewSize(int width, int height, int frameFormat) {
        for (int[] size : PREVIEW_SIZES) {
            if (size[0] == width && size[1] == height) {
                return;
            }
        }
        throw new IllegalArgumentException("Unsupported preview size " + width + "x" + height);
    }

    public void setPreviewDisplay(Surface surface) {
        mPreviewDisplay = surface;
    }

    public void startPreview() {
        if (mCtrlBlock != null && mPreviewDisplay != null) {
            sPreviewing.add(this);
        }
    }

    /**
     * The pixelFormat argument is ignored here, so the callback gets the bytes exactly as
     * receiveFrame delivers them; in the UVCCamera library it picks the format frames are
     * converted to.
     */
    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        mFrameCallback = callback;
    }

    /** Reads the device's current controls; the stand-in device keeps them in this object. */
    public void updateCameraParams() {
    }

    public void setBrightness(int brightness) {
        mBrightness = brightness;
    }

    public int getBrightness() {
        return mBrightness;
    }

    public void close() {
        sPreviewing.remove(this);
        mCtrlBlock = null;
        mPreviewDisplay = null;
    }

    public void destroy() {
        close();
        mFrameCallback = null;
    }

    /** A frame that the device delivers; it reaches the callback of each previewing camera. */
    public static void receiveFrame(byte[] frame) {
        for (UVCCamera camera : sPreviewing) {
            if (camera.mFrameCallback != null) {
                camera.mFrameCallback.onFrame(ByteBuffer.wrap(frame));
            }
        }
    }

    /** The cameras whose preview runs, for the host that plays the device. */
    public static List<UVCCamera> getPreviewing() {
        return sPreviewing;
    }
}
