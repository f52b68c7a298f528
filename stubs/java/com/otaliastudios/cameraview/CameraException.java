/*
 * Part of the stand-in for the camera view library (CameraView on the device's camera, through
 * android.hardware.Camera), whose served versions lack the members that the app calls.
 */
package com.otaliastudios.cameraview;
public class CameraException extends RuntimeException {

    public static final int REASON_FAILED_TO_CONNECT = 1;

    private final int reason;

    CameraException(Throwable cause, int reason) {
        super(cause);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
