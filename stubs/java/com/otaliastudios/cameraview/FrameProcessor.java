/*
 * Part of the stand-in for the camera view library (CameraView on the device's camera, through
 * android.hardware.Camera), whose served versions lack the members that the app calls.
 */
package com.otaliastudios.cameraview;

public interface FrameProcessor {

    /** Called off the UI thread for each preview frame. */
    void process(Frame frame);
}
