/*
 * Runs the app's launcher activity inside Robolectric from a plain main method. main hands the
 * nested Run class to JUnit, and its single test sets up the host parts, builds the launcher
 * activity and pushes fifteen grey frames through the camera's preview callback while draining
 * every looper. It then prints the visible views that have ids and draws the decor view into a
 * PNG. hostParts is public and static so the tests start from the same camera, permissions and
 * media player as this run.
 */
package br.com.zalsavio.lupaterra.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.Arrays;

/**
 * Starts the app under Robolectric, the host here: launches the manifest's launcher activity,
 * lets the camera device's stand-in feed it frames, then prints the visible controls with their
 * texts and saves a PNG of the window. Not one of the tests.
 */
public class StartApp {

    public static void main(String[] args) {
        // The Android environment exists only inside Run's test method, because JUnit hands Run to
        // the RobolectricTestRunner named on it.
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when every test passed, so a script can tell whether the start
        // worked.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {

        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // This runs before the activity is built, so the camera info and the granted
            // permissions are already in place while setup runs.
            hostParts(app);

            // The launcher is found through the package manager rather than named.
            // getLaunchIntentForPackage returns null when the manifest has no launcher activity,
            // and the next line would then throw.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start and resume until it is visible. The
            // 1500 ms idle that follows advances the main looper's clock past the wait the tests
            // see for the banner.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);

            // The camera device's stand-in delivers NV21 frames of its preview size.
            View cameraView = activity.findViewById(activity.getResources()
                    .getIdentifier("camera", "id", app.getPackageName()));
            // The private mCamera field is read by reflection. This throws if the view behind the
            // "camera" id has no such field.
            Camera camera = ReflectionHelpers.getField(cameraView, "mCamera");
            Camera.Size size = camera.getParameters().getPreviewSize();
            // NV21 uses one full luma plane and a quarter-size interleaved chroma plane, so
            // 640x480 needs 640*480*3/2 = 460800 bytes.
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            // A value of 128 in every byte gives mid-grey luma and neutral chroma.
            Arrays.fill(frame, (byte) 128);
            // The tests see no picture after thirteen frames and see one after fifteen, so fifteen
            // is enough for something to be drawn.
            for (int i = 0; i < 15; i++) {
                shadowOf(camera).invokePreviewCallback(frame);
                // Each 33 ms step is about one frame at 30 per second. Every looper is then idled,
                // so work handed to worker threads also runs.
                ShadowLooper.idleMainLooper(33, TimeUnit.MILLISECONDS);
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    shadowOf(looper).idle();
                }
            }
            // A last drain runs any UI updates that the workers posted during the final frame.
            ShadowLooper.idleMainLooper();

            System.out.println("Screen of " + launcher.getSimpleName() + ":");
            printVisible(activity.getWindow().getDecorView(), "  ");

            View root = activity.getWindow().getDecorView();
            // createBitmap throws on a zero width or height, so the decor view must already be
            // laid out by this point.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(shot));
            // The PNG goes under target in the working directory. FileOutputStream throws if that
            // folder does not exist.
            File png = new File(System.getProperty("user.dir"), "target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window saved as " + png);
        }

        /**
         * The host's parts, for the start and the tests: the click sound's player, the device's
         * back camera, and the permissions that a user grants.
         */
        public static void hostParts(Application app) {
            // Every data source gets a 100 ms duration and no preparation delay, so the click
            // sound prepares at once and stops playing after 100 ms of clock.
            ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
            Camera.CameraInfo backCamera = new Camera.CameraInfo();
            backCamera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            // Camera id 0 is registered as the back camera. Without it the shadow camera has no
            // device to open, which is the case one test creates on purpose.
            ShadowCamera.addCameraInfo(0, backCamera);
            // The camera and storage permissions are granted at the start. Tests that need a
            // refusal call denyPermissions after this.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        /**
         * The walk is depth first with the same indent at every level, so the output is a flat
         * list in layout order.
         */
        private static void printVisible(View view, String indent) {
            // A view that is not VISIBLE is skipped together with its whole subtree.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            // Views without an id print nothing, but their children are still visited.
            if (view.getId() != View.NO_ID) {
                // getResourceEntryName throws for ids that are not resource ids, so this relies on
                // every id in the tree coming from resources.
                String line = indent + view.getResources().getResourceEntryName(view.getId())
                        + " (" + view.getClass().getSimpleName() + ")";
                if (view instanceof TextView) {
                    line += " \"" + ((TextView) view).getText() + "\"";
                }
                System.out.println(line);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printVisible(group.getChildAt(i), indent);
                }
            }
        }
    }
}
