/*
 * Checks the info screen reached from CameraActivity. The info button starts infoActivity, whose
 * frame-rate switch saves showFPS; after returning, new live frames carry red text. A second test
 * checks that both product buttons open the same web page.
 */
package br.com.zalsavio.lupaterra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InfoActivityTest extends AppRun {

    /**
     * The scan covers x from 40 to 199 and y from 0 to 59. A pixel counts as red when its red byte
     * is above 200 and its green byte is below 60; blue is not checked.
     */
    private boolean showsRedText(Bitmap picture) {
        for (int y = 0; y < 60; y++) {
            for (int x = 40; x < 200; x++) {
                int pixel = picture.getPixel(x, y);
                // Shifting by 16 and by 8 takes the red and green bytes out of an ARGB int.
                if (((pixel >> 16) & 0xff) > 200 && ((pixel >> 8) & 0xff) < 60) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void infoButtonOpensTheInfoScreenWhoseFrameRateSwitchIsSavedAndDrawn() {
        start();
        // Fifteen frames give a picture with the frame rate off, which must show no red text.
        cameraFrames(15);
        assertFalse(showsRedText(shownPicture()));
        // The started intent is only recorded by the shadow, so the info screen is built from it
        // by hand.
        tap(R.id.info);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(infoActivity.class.getName(), started.getComponent().getClassName());

        // The camera activity is paused while the info screen runs, as it would be behind it.
        controller.pause();
        infoActivity info = Robolectric.buildActivity(infoActivity.class, started).setup().get();
        Switch framerate = info.findViewById(R.id.framerate);
        assertFalse(framerate.isChecked());
        // A click flips the switch and saves showFPS as true.
        framerate.performClick();
        assertTrue(prefs.getBoolean("showFPS", false));

        // After resuming, fifteen new frames are needed before the red text can appear.
        controller.resume();
        idle(100);
        cameraFrames(15);
        assertTrue(showsRedText(shownPicture()));
    }

    @Test
    public void bothInfoButtonsOpenTheProductPage() {
        // This activity is built on its own, without the camera activity.
        infoActivity info = Robolectric.buildActivity(infoActivity.class).setup().get();
        for (int id : new int[]{R.id.lupaFoto, R.id.comprar}) {
            info.findViewById(id).performClick();
            Intent browser = shadowOf(info).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("http://www.shop.example/product.html", browser.getDataString());
        }
    }
}
