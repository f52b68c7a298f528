/*
 * Part of the stand-in for the camera view library (CameraView on the device's camera, through
 * android.hardware.Camera), whose served versions lack the members that the app calls.
 */
package com.otaliastudios.cameraview;
import android.util.Log;

public final class CameraLogger {

    public static final int LEVEL_VERBOSE = Log.VERBOSE;

    static int sLevel = Log.ERROR;

    private CameraLogger() {
    }

    public static void setLogLevel(int level) {
        sLevel = level;
    }
}
