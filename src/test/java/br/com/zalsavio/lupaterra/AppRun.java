/*
 * Gives the app's Robolectric tests a shared base. Before each test, host loads the application,
 * its CONFIG preferences and the shared host parts. A subclass calls start to build
 * CameraActivity, then uses the helpers to tap views, advance the clock, drain loopers and reach
 * the camera and the image processor through reflection. controller and activity stay null until
 * start runs, so every view helper needs start, or a test's own build, first.
 */
package br.com.zalsavio.lupaterra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import br.com.zalsavio.lupaterra.start.StartApp;
import br.com.zalsavio.lupaterra.utils.ImageProcessing;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** Runs CameraActivity as the app starts it, with the host's parts that a device would give. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppRun {

    /**
     * These fields are set again for each test, by host and by start.
     */
    protected Application app;
    protected SharedPreferences prefs;
    protected ActivityController<CameraActivity> controller;
    protected CameraActivity activity;

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        // Tests seed settings in this file and read the saved indexes back from it, so it must be
        // the file the activity uses. Mode 0 is private mode.
        prefs = app.getSharedPreferences("CONFIG", 0);
        StartApp.Run.hostParts(app);
    }

    /** Starts the launcher activity and waits out the banner. */
    protected void start() {
        // The activity is built without an intent and taken through to resume.
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        activity = controller.get();
        // The banner is still visible at 1400 ms and hidden at 1500 ms, so this wait is just
        // enough to reach the controls.
        idle(1500);
    }

    protected void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Lets the worker threads and then the UI thread finish what they were given. */
    protected void idleAll() {
        // Two rounds let a reply go both ways: work that a worker posts to the main thread, and
        // anything the main thread then hands back to a worker.
        for (int i = 0; i < 2; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper is left to idleMainLooper, and loopers whose threads have ended
                // are skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            ShadowLooper.idleMainLooper();
        }
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** A finger pressed on the view and lifted. */
    protected void tap(int id) {
        View view = view(id);
        long now = SystemClock.uptimeMillis();
        // Both events land at (1,1) and share one down time. The up comes 50 ms later, well short
        // of a long press, so the view treats them as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // Draining the main looper here runs the click that the view posts when the finger is
        // lifted.
        ShadowLooper.idleMainLooper();
    }

    /** The resource that the image view's drawable came from. */
    protected int icon(int id) {
        // This throws a ClassCastException if the view with this id is not an ImageView.
        return shadowOf(((android.widget.ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    protected Camera camera() {
        // Reflection reaches the camera view's private mCamera, so renaming that field breaks
        // every helper that uses the camera.
        return ReflectionHelpers.getField(view(R.id.camera), "mCamera");
    }

    protected ImageProcessing imageProcessing() {
        return ReflectionHelpers.getField(activity, "mImageProcessing");
    }

    /** The internal camera delivers frames of its preview size. */
    protected void cameraFrames(int count) {
        Camera.Size size = camera().getParameters().getPreviewSize();
        for (int i = 0; i < count; i++) {
            // A new array is made for each frame, so a buffer kept by the app is never written
            // again by a later frame.
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            // The first byte takes the frame's count, truncated to a byte, so frames from one call
            // differ. All other bytes stay 0.
            frame[0] = (byte) i;
            shadowOf(camera()).invokePreviewCallback(frame);
            idle(33);
            idleAll();
        }
    }

    /** What the camera view shows, or null. */
    protected Bitmap shownPicture() {
        // A drawable that is not a BitmapDrawable throws here. The view having no drawable yet
        // returns null.
        BitmapDrawable drawable = (BitmapDrawable) ((android.widget.ImageView) view(R.id.camera)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }
}
