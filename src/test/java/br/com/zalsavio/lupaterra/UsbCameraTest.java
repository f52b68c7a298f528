/*
 * Exercises the USB camera path of CameraActivity: attaching, the permission answer, the chooser,
 * switching to the UVC camera with its own saved zoom and brightness, and detaching back to the
 * internal camera. Before each test, usbHost takes the shadow USB manager and empties the list
 * from UVCCamera.getPreviewing. That list is reached through a static method, so it would
 * otherwise carry cameras from earlier tests. Devices are built and announced through broadcasts,
 * and idleAll then lets the receivers and worker loopers act; the tests count the list's entries
 * to see how many cameras preview.
 */
package br.com.zalsavio.lupaterra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.view.TextureView;
import android.view.View;

import com.otaliastudios.cameraview.CameraView;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class UsbCameraTest extends AppRun {

    /**
     * The shadow decides which devices exist and whether each has permission.
     */
    private ShadowUsbManager usb;

    @Before
    public void usbHost() {
        usb = shadowOf(app.getSystemService(UsbManager.class));
        UVCCamera.getPreviewing().clear();
    }

    /**
     * Only the name and the USB class vary; 14 is the video class, 239 the miscellaneous class and
     * 3 the human interface class.
     */
    private static UsbDevice device(String name, int usbClass) {
        // The serial reader required by the builder is a proxy that returns null.
        return new UsbDevice.Builder(name, 0x1234, 0x5678, usbClass, 2, 1, "maker", "cam " + name,
                "1.0", new UsbConfiguration[0], "serial", false, false, false, false, true)
                .build(ReflectionHelpers.createNullProxy(IUsbSerialReader.class));
    }

    /**
     * The device travels in EXTRA_DEVICE, and idleAll runs what the receivers hand to other
     * threads.
     */
    private void broadcast(String action, UsbDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        idleAll();
    }

    /** The system's answer to a permission request, as the user gives it. */
    private void answerPermission(UsbDevice device, boolean granted) {
        // The answer goes out on USBMonitor's permission action with EXTRA_PERMISSION_GRANTED. It
        // does not change the shadow's own permission, which tests set apart from it.
        app.sendBroadcast(new Intent(USBMonitor.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idleAll();
    }

    /** Starts the app with the hidden texture view given a SurfaceTexture, as the host would. */
    private void startWithTexture() {
        start();
        ((TextureView) view(R.id.camera_view_USB_hidden)).setSurfaceTexture(new SurfaceTexture(0));
    }

    private UsbDevice connect() {
        startWithTexture();
        // The video-class device is added with permission already granted, so the attach alone
        // connects it.
        UsbDevice camera = device("/dev/bus/usb/001/002", 14);
        usb.addOrUpdateUsbDevice(camera, true);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, camera);
        return camera;
    }

    /** The USB camera delivers 640x480 frames. */
    private void usbFrames() {
        for (int i = 0; i < 15; i++) {
            // Each 640x480 frame has two bytes per pixel, 614400 in all, and the clock moves 33 ms
            // after each.
            UVCCamera.receiveFrame(new byte[640 * 480 * 2]);
            idle(33);
        }
    }

    @Test
    public void oneAttachedCameraIsConnectedOnceThePermissionAskedForIsGranted() {
        startWithTexture();
        // The keyboard is of class 3 and is attached too; it must be ignored.
        UsbDevice keyboard = device("/dev/bus/usb/001/003", 3);
        UsbDevice camera = device("/dev/bus/usb/001/002", 14);
        usb.addOrUpdateUsbDevice(keyboard, true);
        // The camera has no permission yet, so the attach only asks and nothing previews.
        usb.addOrUpdateUsbDevice(camera, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, camera);
        assertTrue(UVCCamera.getPreviewing().isEmpty());

        // A refusal connects nothing.
        answerPermission(camera, false);
        assertTrue("a refusal connects nothing", UVCCamera.getPreviewing().isEmpty());

        // The shadow's permission must be granted as well as the answer, before the camera
        // connects.
        usb.addOrUpdateUsbDevice(camera, true);
        answerPermission(camera, true);
        assertEquals(1, UVCCamera.getPreviewing().size());
    }

    @Test
    public void severalAttachedCamerasOpenTheChooser() {
        startWithTexture();
        // Two cameras of video and miscellaneous class are attached, so the activity cannot pick
        // one alone and shows a list of both.
        UsbDevice first = device("/dev/bus/usb/001/002", 14);
        UsbDevice second = device("/dev/bus/usb/001/004", 239);
        usb.addOrUpdateUsbDevice(first, true);
        usb.addOrUpdateUsbDevice(second, true);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, second);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(chooser.isShowing());
        assertEquals(2, chooser.getListView().getCount());
        // Picking the second item connects just that one camera and shows the connected toast.
        shadowOf(chooser).clickOnItem(1);
        idleAll();
        assertEquals(1, UVCCamera.getPreviewing().size());
        assertEquals(app.getString(R.string.usb_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectSwitchesToTheUsbCameraWithItsSavedZoomAndBrightness() {
        // The USB settings use their own keys, separate from the internal camera's.
        prefs.edit().putInt("UVCZoomIndex", 7).putInt("UVCBrightnessIndex", 3).apply();
        connect();
        assertEquals(app.getString(R.string.usb_connected), ShadowToast.getTextOfLatestToast());
        // The switch brings back the banner and closes the internal camera.
        assertEquals(View.VISIBLE, view(R.id.banner).getVisibility());
        assertFalse(((CameraView) view(R.id.camera)).isOpened());
        UVCCamera uvc = UVCCamera.getPreviewing().get(0);
        idle(1500);
        assertEquals("7", text(R.id.zoomIndicatorTextView));
        assertEquals("3", text(R.id.brightnessIndicatorTextView));
        // Index 3 gives a brightness of 40, and index 4 after the tap gives 45.
        assertEquals(40, uvc.getBrightness());

        tap(R.id.brightnessPlusTouch);
        assertEquals(45, uvc.getBrightness());
        assertEquals(4, prefs.getInt("UVCBrightnessIndex", 0));
        // Twelve minus taps stop at index 1, which gives 30.
        for (int i = 0; i < 12; i++) {
            tap(R.id.brightnessMinusTouch);
        }
        assertEquals(30, uvc.getBrightness());
        tap(R.id.zoomPlusTouch);
        assertEquals(8, prefs.getInt("UVCZoomIndex", 0));

        usbFrames();
        // With the USB camera, the click catcher does toggle the controls and hides them.
        tap(R.id.UVCClickCatcher);
        assertFalse(view(R.id.overlayControlA).isShown());
        tap(R.id.saveImage);
        File folder = new File(Environment.getExternalStorageDirectory(), "Lupa TERRA/Lupa TERRA Images");
        Bitmap image = BitmapFactory.decodeFile(folder.listFiles()[0].getPath());
        // At zoom 8 a 640x480 frame is saved as 194x146, about 0.30 of each side.
        assertEquals("zoom 8 keeps about the middle 30 %", 194, image.getWidth());
        assertEquals(146, image.getHeight());
    }

    @Test
    public void detachGoesBackToTheInternalCameraAndRearmsTheBanner() {
        UsbDevice camera = connect();
        idle(1500);
        // Frames and a freeze come first, so the detach is seen to clear the freeze.
        usbFrames();
        tap(R.id.playPause);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, camera);
        assertEquals(app.getString(R.string.usb_disconnected), ShadowToast.getTextOfLatestToast());
        assertTrue(UVCCamera.getPreviewing().isEmpty());
        // After the detach the internal camera is open again and the processing is live.
        assertTrue(((CameraView) view(R.id.camera)).isOpened());
        assertFalse(imageProcessing().isPaused());

        idle(1500);
        // The banner shows again on this resume, unlike the resume in the lifecycle test of
        // CameraActivityTest.
        controller.pause().resume();
        assertEquals(View.VISIBLE, view(R.id.banner).getVisibility());
    }
}
