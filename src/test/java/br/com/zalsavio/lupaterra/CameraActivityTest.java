/*
 * Drives CameraActivity through the device's internal camera and checks what a user sees and what
 * gets saved. The tests cover banner and overlay timing, the brightness, filter and zoom steps
 * with their bounds, the torch, freeze and save, the click sound, reset, menus, permissions and
 * the activity lifecycle. Each test starts the activity, feeds frames with cameraFrames, presses
 * controls with tap and reads private fields of ImageProcessing and the camera by reflection.
 * Renaming those fields breaks these tests.
 */
package br.com.zalsavio.lupaterra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import br.com.zalsavio.lupaterra.utils.ImageProcessing;

import com.otaliastudios.cameraview.CameraView;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class CameraActivityTest extends AppRun {

    private File imageFolder() {
        // Saved pictures are counted and decoded from this folder under external storage.
        return new File(Environment.getExternalStorageDirectory(), "Lupa TERRA/Lupa TERRA Images");
    }

    /** Leaves and comes back with the camera giving frames of another size. */
    private void reopenWithPreviewSize(int width, int height) {
        // The new size is set on the camera's parameters, and pause and resume make the activity
        // open the camera again. The 1500 ms wait then matches the one in start.
        Camera.Parameters parameters = camera().getParameters();
        parameters.setPreviewSize(width, height);
        camera().setParameters(parameters);
        controller.pause().resume();
        idle(1500);
    }

    private String mode() {
        // The mode is read back as a string and compared with names such as NONE and HI_CONTRAST.
        return ReflectionHelpers.getField(imageProcessing(), "mProcessingMode");
    }

    @Test
    public void startShowsBannerThenOverlayAAndHidesControlsAfterEightSeconds() {
        // The settings are seeded before the build, so the indicators must show 8, 3 and 2 instead
        // of the default 5, 1 and 5.
        prefs.edit().putInt("filterIndex", 3).putInt("internalBrightnessIndex", 8)
                .putInt("internalZoomIndex", 2).apply();
        // The activity is built here rather than through start, so its state can be checked before
        // the banner's 1500 ms pass.
        controller = org.robolectric.Robolectric.buildActivity(CameraActivity.class).setup();
        activity = controller.get();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.VISIBLE, view(R.id.banner).getVisibility());
        assertFalse(view(R.id.overlayControlA).isShown());

        // 1400 ms still shows the banner and 100 ms more hides it, which pins the switch to the
        // overlay at 1500 ms.
        idle(1400);
        assertEquals(View.VISIBLE, view(R.id.banner).getVisibility());
        idle(100);
        assertEquals(View.INVISIBLE, view(R.id.banner).getVisibility());
        assertTrue(view(R.id.overlayControlA).isShown());
        assertEquals("8", text(R.id.brightnessIndicatorTextView));
        assertEquals("3", text(R.id.filterIndicatorTextView));
        assertEquals("2", text(R.id.zoomIndicatorTextView));

        // Hiding comes 8 s after the overlay appears, so 7900 ms later it is still shown.
        idle(7900);
        assertTrue(view(R.id.overlayControlA).isShown());
        // The tap comes 7900 ms into the count. The overlay is still shown 7900 ms after it and
        // hidden 200 ms later, so the count began again at the tap.
        tap(R.id.brightnessIndicatorMask);
        idle(7900);
        assertTrue("a touch restarts the 8 s", view(R.id.overlayControlA).isShown());
        idle(200);
        assertFalse(view(R.id.overlayControlA).isShown());
    }

    @Test
    public void liveViewDrawsProcessedFramesOnThePreviewOutput() {
        start();
        // Nothing is drawn after thirteen frames and a picture is drawn after fifteen, so drawing
        // starts within the last two frames.
        cameraFrames(13);
        assertNull("nothing is drawn before the size is stable", shownPicture());
        cameraFrames(2);
        Bitmap shown = shownPicture();
        assertNotNull(shown);
        View cameraView = view(R.id.camera);
        assertEquals(cameraView.getWidth(), shown.getWidth());
        assertEquals(cameraView.getHeight(), shown.getHeight());
    }

    @Test
    public void processingMadeWithTheHolderDrawsOnIt() {
        start();
        // A second ImageProcessing built on the same preview output must also draw, so drawing
        // does not depend on the instance the activity made.
        ImageProcessing processing = new ImageProcessing(
                ((CameraView) view(R.id.camera)).getOutputFromPreview(), activity);
        for (int i = 0; i < 15; i++) {
            // 640*480*3/2 = 460800 bytes is one NV21 frame of 640x480.
            processing.newFrame(new byte[640 * 480 * 3 / 2], 640, 480);
        }
        idleAll();
        assertNotNull(shownPicture());
    }

    @Test
    public void brightnessStepsAreClampedMirroredFromFilterThreeAndGoToTheCamera() {
        start();
        Camera camera = camera();
        // The default brightness index is 5.
        assertEquals("5", text(R.id.brightnessIndicatorTextView));
        assertEquals(0, camera.getParameters().getExposureCompensation());  // -0.13 EV at step 0.5
        // Twelve taps from 5 reach 10 after five and then stay there, which shows the upper bound.
        for (int i = 0; i < 12; i++) {
            tap(R.id.brightnessPlusTouch);
        }
        assertEquals("10", text(R.id.brightnessIndicatorTextView));
        assertEquals(10, prefs.getInt("internalBrightnessIndex", 0));
        assertEquals(2, camera.getParameters().getExposureCompensation());

        // Two taps move the filter from 1 to 3. Filter 3 sends 11 minus the index to the camera:
        // the indicator still shows 10, but the camera gets the exposure for index 1.
        tap(R.id.colorFilterPlusTouch);
        tap(R.id.colorFilterPlusTouch);
        assertEquals("10", text(R.id.brightnessIndicatorTextView));
        assertEquals(-2, camera.getParameters().getExposureCompensation());  // mirrored to index 1

        // From 10, nine taps reach 1 and the last three stay there. Mirrored to 10, index 1 gives
        // the exposure that 10 gave before.
        for (int i = 0; i < 12; i++) {
            tap(R.id.brightnessMinusTouch);
        }
        assertEquals("1", text(R.id.brightnessIndicatorTextView));
        assertEquals(1, prefs.getInt("internalBrightnessIndex", 0));
        assertEquals(2, camera.getParameters().getExposureCompensation());
    }

    @Test
    public void brightnessOnAFrozenFrameGoesToTheScriptAndIsNotSaved() {
        prefs.edit().putInt("internalBrightnessIndex", 1).apply();
        start();
        // Fifteen frames are fed so that a frame exists to freeze.
        cameraFrames(15);
        tap(R.id.playPause);
        ScriptC_colorProc script = ReflectionHelpers.getField(imageProcessing(), "mColorProcScript");
        // The reference index is the saved 1 at the time of the freeze.
        assertEquals(1, script.get_gBrightnessIndexRef());
        tap(R.id.brightnessPlusTouch);
        // On a frozen frame the step goes to the script's index, not to the camera.
        assertEquals(2, script.get_gBrightnessIndex());
        tap(R.id.colorFilterPlusTouch);
        tap(R.id.colorFilterPlusTouch);
        // Under filter 3, index 2 goes to the script as 11 - 2 = 9.
        assertEquals("filter 3 mirrors the index", 9, script.get_gBrightnessIndex());
        // The saved index stays 1, so brightness changes on a frozen frame are not kept.
        assertEquals(1, prefs.getInt("internalBrightnessIndex", 0));
    }

    @Test
    public void elevenFiltersWrapBothWaysAndAreSaved() {
        start();
        // Filters 4 to 11 all use HI_CONTRAST and differ only in their colours.
        String[] modes = {"NONE", "GRAY_SCALE", "GRAY_SCALE_INVERTED", "HI_CONTRAST", "HI_CONTRAST",
                "HI_CONTRAST", "HI_CONTRAST", "HI_CONTRAST", "HI_CONTRAST", "HI_CONTRAST", "HI_CONTRAST"};
        for (int index = 1; index <= 11; index++) {
            assertEquals(Integer.toString(index), text(R.id.filterIndicatorTextView));
            assertEquals(modes[index - 1], mode());
            assertEquals(index, prefs.getInt("filterIndex", 0));
            tap(R.id.colorFilterPlusTouch);
        }
        // One more tap after filter 11 wraps to 1.
        assertEquals("1", text(R.id.filterIndicatorTextView));
        assertEquals(1, prefs.getInt("filterIndex", 0));
        // A minus tap from 1 wraps to 11, and the wrapped value is saved too.
        tap(R.id.colorFilterMinusTouch);
        assertEquals("11", text(R.id.filterIndicatorTextView));
        assertEquals(11, prefs.getInt("filterIndex", 0));

        // Seven minus taps from 11 reach filter 4.
        tap(R.id.colorFilterMinusTouch);
        tap(R.id.colorFilterMinusTouch);
        tap(R.id.colorFilterMinusTouch);
        tap(R.id.colorFilterMinusTouch);
        tap(R.id.colorFilterMinusTouch);
        tap(R.id.colorFilterMinusTouch);
        tap(R.id.colorFilterMinusTouch);  // filter 4: black on white
        // The colours are read through getR and getB on the private colour fields.
        Object foreground = ReflectionHelpers.getField(imageProcessing(), "mColorForeground");
        Object background = ReflectionHelpers.getField(imageProcessing(), "mColorBackground");
        assertEquals(0f, ReflectionHelpers.<Float>callInstanceMethod(foreground, "getR"), 0);
        assertEquals(1f, ReflectionHelpers.<Float>callInstanceMethod(background, "getB"), 0);
    }

    @Test
    public void zoomIsClampedSavedAndRefusedOnAFrozenFrame() {
        start();
        Camera camera = camera();
        Camera.Parameters parameters = camera.getParameters();
        // The zoom support and the largest zoom are set through the raw parameter keys, giving the
        // camera a range of 0 to 90.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "90");
        camera.setParameters(parameters);
        // The start is 5, so only five of the seven taps count before the index stops at 10.
        for (int i = 0; i < 7; i++) {
            tap(R.id.zoomPlusTouch);
        }
        assertEquals("10", text(R.id.zoomIndicatorTextView));
        assertEquals(72, camera.getParameters().getZoom());  // 0.8 of the largest zoom
        assertEquals(10, prefs.getInt("internalZoomIndex", 0));
        for (int i = 0; i < 10; i++) {
            tap(R.id.zoomMinusTouch);
        }
        assertEquals("1", text(R.id.zoomIndicatorTextView));
        // Index 1 maps to zoom 0.
        assertEquals(0, camera.getParameters().getZoom());

        // The frames and the freeze put the activity into the frozen state, where a zoom tap only
        // shows the toast.
        cameraFrames(15);
        tap(R.id.playPause);
        tap(R.id.zoomPlusTouch);
        assertEquals("Opção indisponível para a câmera interna.", ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(R.id.zoomIndicatorTextView));
        // The refused tap leaves both the indicator and the saved index at 1.
        assertEquals(1, prefs.getInt("internalZoomIndex", 0));
    }

    @Test
    public void torchTogglesTheCameraFlashIconAndSavedState() {
        start();
        // Each tap switches the torch, and the flash mode, the icon and the saved flag all follow
        // it.
        tap(R.id.flashlight);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        assertEquals(R.mipmap.flashon, icon(R.id.flashlight));
        assertTrue(prefs.getBoolean("flashlight", false));
        tap(R.id.flashlight);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
        assertEquals(R.mipmap.flashoff, icon(R.id.flashlight));
        assertFalse(prefs.getBoolean("flashlight", true));
    }

    @Test
    public void freezeKeepsDrawingTheFrameCopiedAtTheFreeze() {
        start();
        cameraFrames(15);
        // The freeze needs frames first, so fifteen are fed before the tap.
        tap(R.id.playPause);
        assertTrue(imageProcessing().isPaused());
        assertEquals(R.mipmap.play, icon(R.id.playPause));
        // A frame that arrives after the freeze fills mPausedFrameData.
        cameraFrames(1);
        byte[] frozen = ReflectionHelpers.getField(imageProcessing(), "mPausedFrameData");
        byte[] copy = frozen.clone();
        // Each of these frames has a different first byte. An unchanged array shows that later
        // frames neither replace nor overwrite the frozen copy.
        cameraFrames(2);
        assertArrayEquals(copy, (byte[]) ReflectionHelpers.getField(imageProcessing(), "mPausedFrameData"));

        // Unfreezing clears the stored frame to null and brings back the pause icon.
        tap(R.id.playPause);
        assertFalse(imageProcessing().isPaused());
        assertNull(ReflectionHelpers.getField(imageProcessing(), "mPausedFrameData"));
        assertEquals(R.mipmap.pausebutton, icon(R.id.playPause));
    }

    @Test
    public void freezeBeforeTheFrameSizeSettlesFreezesTheFirstFrame() {
        start();
        // The freeze comes before any frame. The picture still shown after fifteen frames is the
        // frame that the freeze kept.
        tap(R.id.playPause);
        cameraFrames(15);
        assertNotNull(shownPicture());
        tap(R.id.playPause);

        // Changing the size while live and then freezing after only two frames puts the freeze
        // before the new size is stable.
        reopenWithPreviewSize(160, 120);
        cameraFrames(2);
        tap(R.id.playPause);
        tap(R.id.brightnessPlusTouch);
        // A brightness step followed by fifteen more frames must leave the view frozen.
        cameraFrames(15);
        assertTrue(imageProcessing().isPaused());
    }

    @Test
    public void saveWritesTheShownFrameOncePerFrozenFrame() {
        start();
        cameraFrames(15);
        // The save runs while the view is live. Afterwards there is one file of 640x480, the
        // camera's preview size.
        tap(R.id.saveImage);
        assertEquals("IMAGEM SALVA!", ShadowToast.getTextOfLatestToast());
        assertFalse("a live view resumes after saving", imageProcessing().isPaused());
        File[] saved = imageFolder().listFiles();
        assertEquals(1, saved.length);
        Bitmap image = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(640, image.getWidth());
        assertEquals(480, image.getHeight());

        // The freeze and one frame give the saves below a frozen frame to work with.
        tap(R.id.playPause);
        cameraFrames(1);
        for (File file : saved) {
            file.delete();
        }
        // The first save of this frozen frame changes the icon to the tick.
        tap(R.id.saveImage);
        assertEquals(R.mipmap.ticksucess, icon(R.id.saveImage));
        // A second save of the same frame writes nothing, so the folder keeps its one file.
        tap(R.id.saveImage);
        assertEquals(1, imageFolder().listFiles().length);
        // A brightness step changes the frame and brings back the save icon.
        tap(R.id.brightnessPlusTouch);
        assertEquals("a changed frame can be saved again", R.mipmap.saveb,
                icon(R.id.saveImage));
    }

    @Test
    public void saveShowsTheErrorWhenTheFolderCannotBeMade() throws Exception {
        start();
        cameraFrames(15);
        // A plain file with the folder's name stands where the folder should be created, so the
        // save cannot make its folder and shows the storage error.
        new File(Environment.getExternalStorageDirectory(), "Lupa TERRA").createNewFile();
        tap(R.id.saveImage);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERRO: HABILITE ARMAZENAMENTO"));
    }

    @Test
    public void saveBeforeAnyFrameShowsTheErrorAndStaysAllowed() {
        start();
        // With no frame yet the save fails with the same storage error.
        tap(R.id.saveImage);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERRO: HABILITE ARMAZENAMENTO"));
        // The failure leaves isFrameSaved false, so a later save is still allowed.
        assertFalse(imageProcessing().isFrameSaved());
    }

    @Test
    public void narrowFramesAreStretchedToTheScreen() {
        start();
        // At 160x120 the saved picture is sized to the camera view, not to the frame.
        reopenWithPreviewSize(160, 120);
        cameraFrames(15);
        tap(R.id.saveImage);
        Bitmap image = BitmapFactory.decodeFile(imageFolder().listFiles()[0].getPath());
        assertEquals(view(R.id.camera).getWidth(), image.getWidth());
        assertEquals(view(R.id.camera).getHeight(), image.getHeight());
    }

    @Test
    public void clickSoundPlaysWhileSoundIsOnAndTheChoiceIsSaved() {
        start();
        // The click sound's player is read from the activity's field mp.
        MediaPlayer player = ReflectionHelpers.getField(activity, "mp");
        tap(R.id.brightnessPlusTouch);
        assertTrue(player.isPlaying());
        // The shadow player's clip lasts 100 ms, so after 200 ms it has stopped and the next check
        // only sees a new start.
        idle(200);
        // Tapping the mask must leave the player stopped.
        tap(R.id.brightnessIndicatorMask);
        assertFalse("the indicator masks make no sound", player.isPlaying());

        // Mute changes the icon and saves soundEnabled as false. Later taps then play nothing.
        tap(R.id.audioMute);
        assertEquals(R.mipmap.speakermute, icon(R.id.audioMute));
        assertFalse(prefs.getBoolean("soundEnabled", true));
        idle(200);
        tap(R.id.brightnessPlusTouch);
        assertFalse(player.isPlaying());

        tap(R.id.audioMute);
        assertEquals(R.mipmap.speakeron, icon(R.id.audioMute));
        assertTrue(prefs.getBoolean("soundEnabled", false));
        tap(R.id.brightnessPlusTouch);
        assertTrue(player.isPlaying());
    }

    @Test
    public void resetWritesTheDefaultsAndRestoresThem() {
        start();
        tap(R.id.colorFilterPlusTouch);
        tap(R.id.zoomPlusTouch);
        tap(R.id.brightnessMinusTouch);
        tap(R.id.audioMute);
        // The USB zoom index is changed by hand, so the reset is seen to restore it as well.
        prefs.edit().putInt("UVCZoomIndex", 9).apply();
        tap(R.id.resetConfig);
        // The reset writes filter 1, indexes of 5, and sound on, and also brings the indicators
        // and the processing mode back.
        assertEquals(1, prefs.getInt("filterIndex", 0));
        assertEquals(5, prefs.getInt("internalZoomIndex", 0));
        assertEquals(5, prefs.getInt("internalBrightnessIndex", 0));
        assertEquals(5, prefs.getInt("UVCZoomIndex", 0));
        assertTrue(prefs.getBoolean("soundEnabled", false));
        assertEquals("1", text(R.id.filterIndicatorTextView));
        assertEquals("5", text(R.id.zoomIndicatorTextView));
        assertEquals("5", text(R.id.brightnessIndicatorTextView));
        assertEquals("NONE", mode());
    }

    @Test
    public void menusSwitchBetweenTheTwoOverlays() {
        start();
        tap(R.id.menuB);
        assertTrue(view(R.id.overlayControlB).isShown());
        assertFalse(view(R.id.overlayControlA).isShown());
        // The 300 ms pass before the controls of overlay B are measured.
        idle(300);
        for (int id : new int[] {R.id.flashlight, R.id.playPause, R.id.saveImage, R.id.audioMute,
                R.id.resetConfig, R.id.info, R.id.menuA}) {
            View control = view(id);
            Rect onScreen = new Rect();
            String name = app.getResources().getResourceEntryName(id);
            assertTrue(name + " is on the screen", control.getGlobalVisibleRect(onScreen));
            // The visible area equals the full area only when no part of the control is clipped by
            // the screen.
            assertEquals(name + " is whole", control.getWidth() * control.getHeight(), onScreen.width() * onScreen.height());
            if (control instanceof TextView) {
                assertEquals(name + " is on one line", 1, ((TextView) control).getLineCount());
            }
        }
        tap(R.id.menuA);
        assertTrue(view(R.id.overlayControlA).isShown());
        assertFalse(view(R.id.overlayControlB).isShown());
    }

    @Test
    public void tapOnThePictureShowsAndHidesTheControls() {
        start();
        // Clicks on the picture toggle the controls: the first hides them and the second shows
        // them.
        view(R.id.camera).performClick();
        assertFalse(view(R.id.overlayControlA).isShown());
        view(R.id.camera).performClick();
        assertTrue(view(R.id.overlayControlA).isShown());
        // With the internal camera, a tap on the USB click catcher leaves the controls as they
        // are.
        tap(R.id.UVCClickCatcher);
        assertTrue("the click catcher acts only for the USB camera", view(R.id.overlayControlA).isShown());
    }

    @Test
    public void cameraErrorShowsItsReason() {
        // With no camera info registered, opening the camera fails and the reason is shown in a
        // toast.
        ShadowCamera.clearCameraInfo();
        start();
        assertEquals("Got CameraException #1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraOpensOnceEveryPermissionAskedForIsGranted() {
        // With the camera denied, the activity asks for it instead of opening it.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        start();
        CameraView cameraView = view(R.id.camera);
        assertFalse(cameraView.isOpened());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The answer is passed by hand with request code 16. A denial keeps the camera closed.
        activity.onRequestPermissionsResult(16, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(cameraView.isOpened());
        // Only after the grant, followed by a granted answer, does the camera open.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(16, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(cameraView.isOpened());
    }

    @Test
    public void leavingClosesTheCameraAndComingBackReopensItWithTheSettings() {
        start();
        CameraView cameraView = view(R.id.camera);
        // Stopping closes the camera and unregisters every receiver.
        controller.pause().stop();
        assertFalse(cameraView.isOpened());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());

        // A setting changed while the activity is stopped is read again on the way back, so filter
        // 2 gives GRAY_SCALE.
        prefs.edit().putInt("filterIndex", 2).apply();
        controller.restart().start().resume();
        // After 100 ms the controls are already shown, so a later resume shows no banner.
        idle(100);
        assertTrue(cameraView.isOpened());
        assertFalse(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertEquals("GRAY_SCALE", mode());
        assertTrue("no banner on a later resume", view(R.id.overlayControlA).isShown());

        // After destroy the camera stays closed.
        controller.pause().stop().destroy();
        assertFalse(cameraView.isOpened());
    }
}
