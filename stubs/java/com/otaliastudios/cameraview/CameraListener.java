/*
 * Part of the stand-in for the camera view library (CameraView on the device's camera, through
 * android.hardware.Camera), whose served versions lack the members that the app calls.
 */
package com.otaliastudios.cameraview;

public abstract class CameraListener {

    public void onCameraOpened(CameraOptions options) {
    }

    public void onCameraError(CameraException exception) {
    }

    /** A tap on the camera view. */
    public void onGestureCallback() {
    }
}
