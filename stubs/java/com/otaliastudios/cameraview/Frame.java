/*
 * Part of the stand-in for the camera view library (CameraView on the device's camera, through
 * android.hardware.Camera), whose served versions lack the members that the app calls.
 */
package com.otaliastudios.cameraview;

/** One preview frame: NV21 bytes and their size. */
public class Frame {

    /**
     * Lacks the library Frame's time, rotation and format.
     */
    private final byte[] data;
    private final Size size;

    Frame(byte[] data, Size size) {
        this.data = data;
        this.size = size;
    }

    public byte[] getData() {
        return data;
    }

    public Size getSize() {
        return size;
    }
}
