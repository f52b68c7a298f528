/*
 * Runs a screen magnifier that shows the phone's built-in camera (CameraView) or a USB UVC camera
 * and passes every preview frame to ImageProcessing, which draws it to the screen. Brightness,
 * filter and zoom are kept as indices from 1 to 10 (filter 1 to 11) and stored in the "CONFIG"
 * preferences, with separate brightness and zoom keys for the internal and the USB camera, chosen
 * by usingExternalCamera. Touches go through onTouch, which enlarges the button, runs clickAction
 * and re-arms a timer that hides the control panel. The USBMonitor listener drives the camera
 * switch: onConnect closes the internal camera and opens the UVC camera on a queued worker task,
 * while onDisconnect closes it and reopens the internal one. Objects that are reached from both
 * the UI thread and the worker tasks are changed only inside synchronized(mSync).
 */
package br.com.zalsavio.lupaterra;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import br.com.zalsavio.lupaterra.utils.ImageProcessing;
import br.com.zalsavio.lupaterra.utils.MyColor;
import br.com.zalsavio.lupaterra.widget.SimpleUVCCameraTextureView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraLogger;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.Frame;
import com.otaliastudios.cameraview.FrameProcessor;
import com.serenegiant.common.BaseActivity;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.nio.ByteBuffer;

public class CameraActivity extends BaseActivity implements CameraDialog.CameraDialogParent, View.OnTouchListener {

    /**
     * Factor applied to a button's scale while it is pressed; onTouch sets it back to 1 about 200
     * ms after the finger lifts.
     */
    private static final float TOUCHED_BUTTON_SCALE = 1.15f;
    /**
     * Time the control panel stays visible after the last touch before mControlHideTask hides it.
     */
    private static final int SETTINGS_HIDE_DELAY_MS = 8000;

    private ImageView flashlightButton, mPlayPauseButton, mSaveImage, audioMuteButton;
    private TextView brightnessIndicatorTextView, filterIndicatorTextView, zoomIndicatorTextView;
    SharedPreferences mSavedPreferences;

    private Boolean soundEnabled = false;
    /**
     * Set to false once the banner has been shown, and set back to true by onDettach, so the next
     * resume or disconnect shows the banner again.
     */
    private boolean bannerEnabled = true;    // Controla se a notificação de conexão da câmera é mostrada apenas uma vez
    /**
     * True only after onConnect has started the UVC preview; it chooses which hardware call and
     * which preference keys the brightness, zoom and flash code uses.
     */
    private boolean usingExternalCamera = false;

    private MediaPlayer mp;

    private long mCaptureTime;

    private CameraView camera;
    private static final String TAG_INTERNAL_CAMERA = "lupaInterna";
    private static final String TAG_UVC = "lupaUSB";
    private static final boolean DEBUG = false;

    private final boolean HIDE_CAMERA_VIEWS = true;

    /**
     * mControlLayout points at whichever control panel (overlayControlA or overlayControlB) is
     * active; the menu tabs and the hide tasks reassign it.
     */
    private View mControlLayout, mUVCClickCatcher, mBanner;
    private SimpleUVCCameraTextureView mUVCCameraView;
    private USBMonitor mUSBMonitor;
    private UVCCamera mUVCCamera;
    private Surface mUVCPreviewSurface;
    private FirebaseAnalytics mFirebaseAnalytics;

    private ImageProcessing mImageProcessing;
    /**
     * Starting indices that restoreSettings overwrites from preferences; pausedZoomIndex holds the
     * zoom level at the moment of the last pause.
     */
    private int currentFilterIndex = 1, currentBrightnessIndex = 5, currentContrastIndex = 4,
            currentZoomIndex = 5, pausedZoomIndex = 2;

    // Handle para escondido dos controles (treading)
    protected final Runnable mControlHideTask = new Runnable() {
        @Override
        public void run() {
            // Hides the panel and the banner. While live, it resets the active panel to A so the
            // next reveal opens on the first panel; while paused it keeps the current panel.
            mControlLayout.setVisibility(View.INVISIBLE);
            findViewById(R.id.banner).setVisibility(View.INVISIBLE);
            if (!mImageProcessing.isPaused()) mControlLayout = findViewById(R.id.overlayControlA);
        }
    };

    // Handle para esconder o banner e mostrar os controles (treading)
    protected final Runnable mBannerHideTask = new Runnable() {
        @Override
        public void run() {
            // Runs 1500 ms after showBanner. It first sets the flash from the saved preference;
            // the USB camera always gets OFF, because only the internal camera has a flash.
            mControlLayout.setVisibility(View.GONE);
            if (usingExternalCamera) {
                camera.setFlash(Flash.OFF);
                flashlightButton.setImageResource(R.mipmap.flashoff);
            } else if (mSavedPreferences.getBoolean("flashlight", false)) {
                camera.setFlash(Flash.TORCH);
                flashlightButton.setImageResource(R.mipmap.flashon);
            } else {
                camera.setFlash(Flash.OFF);
                flashlightButton.setImageResource(R.mipmap.flashoff);
            }

            mControlLayout = findViewById(R.id.overlayControlA);
            mControlLayout.setVisibility(View.VISIBLE);

            runOnUiThread(mControlHideTask, SETTINGS_HIDE_DELAY_MS);
            // The banner must be invisible before the show*View calls below, because each of them
            // skips its update while the banner is visible.
            findViewById(R.id.banner).setVisibility(View.INVISIBLE);
            showBrightnessView(currentBrightnessIndex);
            showFilterView(currentFilterIndex);
            showZoomView(currentZoomIndex);
        }
    };

    /**
     * Remembers the connected USB device so onDisconnect acts only when the same device id leaves.
     */
    private UsbDevice UVCdevice = null;
    /**
     * Lock shared by the lifecycle methods and the queued USB tasks around mUVCCamera,
     * mUSBMonitor, mUVCPreviewSurface and the internal camera.
     */
    private final Object mSync = new Object();
    private boolean USBDeviceOk = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //setup screen
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);
        CameraLogger.setLogLevel(CameraLogger.LEVEL_VERBOSE);

        //Hide Titlebar
        this.getSupportActionBar().hide();

        //Hidden Camera View (Used to store USB frame)
        mUVCCameraView = findViewById(R.id.camera_view_USB_hidden);
        // The hidden texture view only receives the USB preview surface; its aspect ratio matches
        // the 640x480 size set in onConnect.
        mUVCCameraView.setAspectRatio(0.75);

        //Setup USB Monitor
        mUSBMonitor = new USBMonitor(this, mOnDeviceConnectListener);
        // Limits the monitor to the devices listed in the device_filter XML resource.
        mUSBMonitor.setDeviceFilter(DeviceFilter.getDeviceFilters(this, R.xml.device_filter));

        // Setup the camera view
        camera = findViewById(R.id.camera);
        camera.addCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened(@NonNull CameraOptions options) {
                CameraActivity.this.onOpened(options);
            }

            @Override
            public void onCameraError(@NonNull CameraException exception) {
                CameraActivity.this.onError(exception);
            }

            @Override
            public void onGestureCallback() {
                CameraActivity.this.onGesture();
            }

        });

        camera.addFrameProcessor(new FrameProcessor() {
            @Override
            @WorkerThread
            public void process(@NonNull Frame frame) {
                // Frames without data are dropped, so ImageProcessing always gets a buffer
                // together with its width and height.
                if (frame.getData() == null) return;
                // Runs on the camera's worker thread. mImageProcessing is created further below,
                // which works because frames start only after camera.open in onResume.
                mImageProcessing.newFrame(frame.getData(), frame.getSize().getWidth(), frame.getSize().getHeight());
            }
        });


        //Setup imageProcessing pipeline
        this.mImageProcessing = new ImageProcessing(this);

        mControlLayout = findViewById(R.id.overlayControlA);
        flashlightButton = findViewById(R.id.flashlight);
        mPlayPauseButton = findViewById(R.id.playPause);
        mSaveImage = findViewById(R.id.saveImage);
        audioMuteButton = findViewById(R.id.audioMute);
        brightnessIndicatorTextView = findViewById(R.id.brightnessIndicatorTextView);
        filterIndicatorTextView = findViewById(R.id.filterIndicatorTextView);
        zoomIndicatorTextView = findViewById(R.id.zoomIndicatorTextView);
        mUVCClickCatcher = findViewById(R.id.UVCClickCatcher);
        mBanner = findViewById(R.id.banner);

        //Set onTouch/onClick listeners
        findViewById(R.id.brightnessPlusTouch).setOnTouchListener(this);
        findViewById(R.id.brightnessMinusTouch).setOnTouchListener(this);
        findViewById(R.id.colorFilterPlusTouch).setOnTouchListener(this);
        findViewById(R.id.colorFilterMinusTouch).setOnTouchListener(this);
        findViewById(R.id.zoomMinusTouch).setOnTouchListener(this);
        findViewById(R.id.zoomPlusTouch).setOnTouchListener(this);
        findViewById(R.id.brightnessIndicatorMask).setOnTouchListener(this);
        findViewById(R.id.filterIndicatorMask).setOnTouchListener(this);
        findViewById(R.id.zoomIndicatorMask).setOnTouchListener(this);
        findViewById(R.id.menuA).setOnTouchListener(this);
        findViewById(R.id.menuB).setOnTouchListener(this);
        findViewById(R.id.resetConfig).setOnTouchListener(this);
        findViewById(R.id.saveImage).setOnTouchListener(this);
        findViewById(R.id.playPause).setOnTouchListener(this);
        findViewById(R.id.info).setOnTouchListener(this);
        flashlightButton.setOnTouchListener(this);
        audioMuteButton.setOnTouchListener(this);
        mUVCClickCatcher.setOnTouchListener(this);


        // Settings store shared by the restore, reset and per-control save calls; each change is
        // written with apply().
        mSavedPreferences = getApplicationContext().getSharedPreferences("CONFIG", MODE_PRIVATE);

        //Setup sound effect
        mp = MediaPlayer.create(getApplicationContext(), R.raw.digiplink);

        //Firebase Analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


    }

    @Override
    protected void onResume() {
        super.onResume();


        // The banner appears once after onCreate or after a USB detach; any other resume just
        // shows the controls again.
        if (bannerEnabled) {
            showBanner();
            bannerEnabled = false;
        } else {
            showControlLayout();
        }

        // Every resume starts on the internal camera. The USB camera is opened again only through
        // the monitor callbacks that follow register().
        usingExternalCamera = false;
        this.camera.open();
        synchronized (mSync) {
            if (mUSBMonitor != null) {
                mUVCCameraView.setVisibility(View.VISIBLE);
                mUSBMonitor.register();
            }
        }
        // With usingExternalCamera false here, this reads the internal-camera preference keys.
        restoreSettings();
    }

    @Override
    protected void onPause() {

        //Close USB connection
        synchronized (mSync) {
            // The UVC camera is closed before its preview surface is released, and the monitor is
            // unregistered so no connect callback arrives while paused.
            if (mUVCCamera != null) {
                mUVCCamera.close();
                if (mUVCPreviewSurface != null) {
                    mUVCPreviewSurface.release();
                }
            }
            if (mUSBMonitor != null) {
                mUSBMonitor.unregister();
            }
            this.camera.close();
            usingExternalCamera = false;
        }


        // onStop repeats the same teardown, so whichever of the two runs, the cameras are closed.
        super.onPause();
    }

    @Override
    protected void onStop() {

        //Close USB connection
        synchronized (mSync) {
            if (mUVCCamera != null) {
                mUVCCamera.close();
                if (mUVCPreviewSurface != null) {
                    mUVCPreviewSurface.release();
                }
            }
            if (mUSBMonitor != null) {
                mUSBMonitor.unregister();
            }
            this.camera.close();
            usingExternalCamera = false;
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The monitor is unregistered and destroyed before the UVC camera, and the reference is
        // cleared so later null checks skip it.
        synchronized (mSync) {
            if (mUSBMonitor != null) {
                mUSBMonitor.unregister();
                mUSBMonitor.destroy();
                mUSBMonitor = null;
            }
            if (mUVCCamera != null) {
                mUVCCamera.destroy();
            }
            camera.destroy();
        }
        mUVCCameraView = null;
        mp.release();

        super.onDestroy();
    }


    private void message(String msg, boolean longTime) {
        Toast.makeText(this, msg, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Called when the internal camera opens. It re-applies the saved settings to the new camera
     * and routes processed frames to its preview output.
     */
    private void onOpened(CameraOptions options) {
        restoreSettings();
        mImageProcessing.setScreenSurfaceHolder(camera.getOutputFromPreview());

        // Hides the tap layer and the hidden texture view that are only used by the USB camera.
        mUVCClickCatcher.setVisibility(View.GONE);
        mUVCCameraView.setVisibility(View.GONE);

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // If the camera opened before the window was attached, the output is bound again now that
        // the preview surface exists.
        if (this.camera.isOpened()) {
            mImageProcessing.setScreenSurfaceHolder(camera.getOutputFromPreview());
        }
    }

    private void onError(@NonNull CameraException exception) {
        String message = "Got CameraException #" + exception.getReason();
        message(message, true);
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // Touching one panel tab while the other panel is active also runs a press on the
            // active tab, so both tabs pulse; that tab gets no ACTION_UP of its own, so its scale
            // is reset after 300 ms here.
            if (view.getId() == R.id.menuA && mControlLayout.getId() == R.id.overlayControlB) {
                onTouch(findViewById(R.id.menuB), event);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.menuB).setScaleX(1);
                        findViewById(R.id.menuB).setScaleY(1);
                        findViewById(R.id.menuB).invalidate();
                    }
                }, 300);
            } else if (view.getId() == R.id.menuB && mControlLayout.getId() == R.id.overlayControlA) {
                onTouch(findViewById(R.id.menuA), event);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.menuA).setScaleX(1);
                        findViewById(R.id.menuA).setScaleY(1);
                        findViewById(R.id.menuA).invalidate();
                    }
                }, 300);
            }
            view.setScaleX(TOUCHED_BUTTON_SCALE);
            view.setScaleY(TOUCHED_BUTTON_SCALE);
            view.invalidate();
            // Cancels a pending hide so the panel stays up while a finger is down; ACTION_UP
            // schedules it again for 8000 ms.
            removeFromUiThread(mControlHideTask);
            clickAction(view);
        } else if (action == MotionEvent.ACTION_UP) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The touch views are separate from the icons they enlarge, so the matching
                    // icon is reset here along with the touched view.
                    switch (view.getId()) {
                        case R.id.brightnessMinusTouch:
                            findViewById(R.id.brightnessMinus).setScaleX(1);
                            findViewById(R.id.brightnessMinus).setScaleY(1);
                            findViewById(R.id.brightnessMinus).invalidate();

                        case R.id.brightnessPlusTouch:
                            findViewById(R.id.brightnessPlus).setScaleX(1);
                            findViewById(R.id.brightnessPlus).setScaleY(1);
                            findViewById(R.id.brightnessPlus).invalidate();

                        case R.id.colorFilterMinusTouch:
                            findViewById(R.id.colorFilterMinus).setScaleX(1);
                            findViewById(R.id.colorFilterMinus).setScaleY(1);
                            findViewById(R.id.colorFilterMinus).invalidate();

                        case R.id.colorFilterPlusTouch:
                            findViewById(R.id.colorFilterPlus).setScaleX(1);
                            findViewById(R.id.colorFilterPlus).setScaleY(1);
                            findViewById(R.id.colorFilterPlus).invalidate();

                        case R.id.zoomMinusTouch:
                            findViewById(R.id.zoomMinus).setScaleX(1);
                            findViewById(R.id.zoomMinus).setScaleY(1);
                            findViewById(R.id.zoomMinus).invalidate();

                        case R.id.zoomPlusTouch:
                            findViewById(R.id.zoomPlus).setScaleX(1);
                            findViewById(R.id.zoomPlus).setScaleY(1);
                            findViewById(R.id.zoomPlus).invalidate();

                    }
                    view.setScaleX(1);
                    view.setScaleY(1);
                    view.invalidate();
                }

            }, 200);
            runOnUiThread(mControlHideTask, SETTINGS_HIDE_DELAY_MS);
        }
        return true;
    }

    private void clickAction(View view) {

        // Every press plays the click sound when sound is on, except the three indicator masks,
        // which only keep the panel open.
        if (this.soundEnabled &&
                view.getId() != R.id.brightnessIndicatorMask &&
                view.getId() != R.id.filterIndicatorMask &&
                view.getId() != R.id.zoomIndicatorMask) {
            mp.start();
        }

        switch (view.getId()) {

            case R.id.UVCClickCatcher:
                // Tap layer over the USB preview; a tap toggles the panel only when the USB camera
                // is active.
                if (usingExternalCamera) {
                    onGesture();
                }
                break;

            case R.id.audioMute:
                if (soundEnabled) {
                    soundEnabled = false;
                    audioMuteButton.setImageResource(R.mipmap.speakermute);
                } else {
                    soundEnabled = true;
                    audioMuteButton.setImageResource(R.mipmap.speakeron);
                }

                //Salva Preferência

                mSavedPreferences.edit().putBoolean("soundEnabled", soundEnabled).apply();

                break;

            case R.id.brightnessIndicatorMask:
            case R.id.filterIndicatorMask:
            case R.id.zoomIndicatorMask:
                // Touching an indicator changes nothing and only restarts the hide countdown.
                runOnUiThread(mControlHideTask, SETTINGS_HIDE_DELAY_MS);
                break;

            case R.id.brightnessMinusTouch:

                findViewById(R.id.brightnessMinus).setScaleX(TOUCHED_BUTTON_SCALE);
                findViewById(R.id.brightnessMinus).setScaleY(TOUCHED_BUTTON_SCALE);
                findViewById(R.id.brightnessMinus).invalidate();
                // Each step is followed by framePropertyChanged so a paused image that was already
                // saved can be saved again with the new setting.
                controlBrightnessStep(-1);
                framePropertyChanged();
                break;

            case R.id.brightnessPlusTouch:

                findViewById(R.id.brightnessPlus).setScaleX(TOUCHED_BUTTON_SCALE);
                findViewById(R.id.brightnessPlus).setScaleY(TOUCHED_BUTTON_SCALE);
                findViewById(R.id.brightnessPlus).invalidate();
                controlBrightnessStep(+1);
                framePropertyChanged();
                break;

            case R.id.colorFilterPlusTouch:

                findViewById(R.id.colorFilterPlus).setScaleX(TOUCHED_BUTTON_SCALE);
                findViewById(R.id.colorFilterPlus).setScaleY(TOUCHED_BUTTON_SCALE);
                findViewById(R.id.colorFilterPlus).invalidate();
                controlFilter(+1);
                framePropertyChanged();
                break;

            case R.id.colorFilterMinusTouch:

                findViewById(R.id.colorFilterMinus).setScaleX(TOUCHED_BUTTON_SCALE);
                findViewById(R.id.colorFilterMinus).setScaleY(TOUCHED_BUTTON_SCALE);
                findViewById(R.id.colorFilterMinus).invalidate();
                controlFilter(-1);
                framePropertyChanged();
                break;

            case R.id.flashlight:
                toggleFlashlight();
                break;

            case R.id.info:
                Intent infoIntent = new Intent(this, infoActivity.class);
                startActivity(infoIntent);
                break;

            case R.id.menuA:
                mControlLayout.setVisibility(View.GONE);
                mControlLayout = findViewById(R.id.overlayControlA);
                mControlLayout.setVisibility(View.VISIBLE);

                break;

            case R.id.menuB:
                mControlLayout.setVisibility(View.GONE);
                mControlLayout = findViewById(R.id.overlayControlB);
                mControlLayout.setVisibility(View.VISIBLE);

                break;

            case R.id.playPause:

                togglePlayPause();
                // After a toggle, a frame that has not been saved gets the normal save icon back.
                if (!mImageProcessing.isFrameSaved()) {
                    mSaveImage.setImageResource(R.mipmap.saveb);
                }
                break;

            case R.id.resetConfig:
                restoreDefaultSettings();
                break;

            case R.id.saveImage:
                // A frame can be saved only once until a setting changes or playback resumes. If
                // the preview was live, it is paused for the capture and resumed right after, and
                // the break skips the tick icon; if it was already paused, it stays paused and
                // shows the tick.
                if (!mImageProcessing.isFrameSaved()) {
                    boolean pauseResume = true;
                    if (!mImageProcessing.isPaused()) {
                        pauseFrameProcessing();
                    } else {
                        pauseResume = false;
                    }
                    if (mImageProcessing.saveFrame()) {
                        Toast.makeText(this, "IMAGEM SALVA!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "ERRO: HABILITE ARMAZENAMENTO : Config > Apps > Lupa TERRA > Permisso\u00f5es", Toast.LENGTH_SHORT).show();
                    }
                    if (pauseResume) {
                        resumeFrameProcessing();
                        break;
                    }
                    mSaveImage.setImageResource(R.mipmap.ticksucess);
                }
                break;

            case R.id.zoomMinusTouch:

                findViewById(R.id.zoomMinus).setScaleX(TOUCHED_BUTTON_SCALE);
                findViewById(R.id.zoomMinus).setScaleY(TOUCHED_BUTTON_SCALE);
                findViewById(R.id.zoomMinus).invalidate();
                controlZoomStep(-1);
                framePropertyChanged();
                break;

            case R.id.zoomPlusTouch:

                findViewById(R.id.zoomPlus).setScaleX(TOUCHED_BUTTON_SCALE);
                findViewById(R.id.zoomPlus).setScaleY(TOUCHED_BUTTON_SCALE);
                findViewById(R.id.zoomPlus).invalidate();
                controlZoomStep(+1);
                framePropertyChanged();
                break;

        }
    }

    private void onGesture() {
        if (soundEnabled) {
            mp.start();
        }
        // Toggles the panel; revealing it goes through showControlLayout, which also restarts the
        // hide timer.
        if (mControlLayout.getVisibility() == View.VISIBLE) {
            mControlLayout.setVisibility(View.INVISIBLE);
        } else {
            showControlLayout();
        }
    }

    private void showControlLayout() {
        // Nothing is shown while the banner is up; mBannerHideTask brings the panel up when the
        // banner leaves.
        if (mBanner.getVisibility() != View.VISIBLE) {
            mControlLayout.setVisibility(View.VISIBLE);
            showBrightnessView(currentBrightnessIndex);
            showFilterView(currentFilterIndex);
            showZoomView(currentZoomIndex);

            runOnUiThread(mControlHideTask, SETTINGS_HIDE_DELAY_MS);
        }
    }

    private void showBrightnessView(int index) {

        // The label shows the raw index, not the inverted value that controlBrightnessStep may
        // send to the camera.
        if (mBanner.getVisibility() != View.VISIBLE) {
            brightnessIndicatorTextView.setText(Integer.toString(index));
        }
    }

    private void showFilterView(int index) {
        if (mBanner.getVisibility() != View.VISIBLE) {
            filterIndicatorTextView.setText(Integer.toString(index));
        }
    }

    private void showZoomView(int index) {
        if (mBanner.getVisibility() != View.VISIBLE) {
            zoomIndicatorTextView.setText(Integer.toString(index));
        }
    }

    private void showBanner() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Flash is turned off while the banner shows; mBannerHideTask sets it again from
                // the saved preference 1500 ms later.
                mBanner.setVisibility(View.VISIBLE);
                camera.setFlash(Flash.OFF);
                mControlLayout.setVisibility(View.INVISIBLE);
            }
        });

        runOnUiThread(mBannerHideTask, 1500);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (!usingExternalCamera) {
            boolean valid = true;
            for (int grantResult : grantResults) {
                valid = valid && grantResult == PackageManager.PERMISSION_GRANTED;
            }
            if (valid && !camera.isOpened()) {
                camera.open();
            }
        }
    }

    /**
     * t is a step of -1, 0 or +1; 0 only re-applies and saves the current index. The result is
     * clamped to 1..10.
     */
    private void controlZoomStep(int t) {

        // While the internal camera is paused, zoom is refused with a message and the index does
        // not change.
        if (!usingExternalCamera && mImageProcessing.isPaused()) {
            message("Opção indisponível para a câmera interna.", true);
        } else {
            currentZoomIndex += t;
            if (currentZoomIndex > 10) {
                currentZoomIndex = 10;
            } else if (currentZoomIndex < 1) {
                currentZoomIndex = 1;
            }

            // The USB camera has no hardware zoom here, so its index goes to ImageProcessing; the
            // internal camera gets a hardware zoom.
            if (usingExternalCamera) {
                this.mImageProcessing.setZoomIndex(currentZoomIndex);
                showZoomView(currentZoomIndex);
                mSavedPreferences.edit().putInt("UVCZoomIndex", currentZoomIndex).apply();
            } else {
                if (mImageProcessing.isPaused()) {
                    if (currentZoomIndex < pausedZoomIndex) {
                        currentZoomIndex -= t;  // Undo the step below the paused zoom level
                    }
                    mImageProcessing.setZoomIndex(currentZoomIndex);
                }
                // Maps index 1..10 linearly onto 0.0..0.8, for example index 5 gives (5-1)/9*0.8 ≈
                // 0.356 and index 10 gives 0.8.
                float zoomValue = indexMapper(currentZoomIndex, 1, 10, 0.0f, 0.8f);
                camera.setZoom(zoomValue);
                showZoomView(currentZoomIndex);
                mSavedPreferences.edit().putInt("internalZoomIndex", currentZoomIndex).apply();
            }
        }
    }

    private void controlContrastStep(int t) {
        currentContrastIndex += t;

        if (currentContrastIndex > 10) {
            currentContrastIndex = 10;
        } else if (currentContrastIndex < 1) {
            currentContrastIndex = 1;
        }
    }

    /**
     * t is -1, 0 or +1. The index is clamped to 1..10, and a step of 0 re-applies the current
     * level after a filter, pause or camera change.
     */
    private void controlBrightnessStep(int t) {

        currentBrightnessIndex += t;

        if (currentBrightnessIndex > 10) {
            currentBrightnessIndex = 10;
        } else if (currentBrightnessIndex < 1) {
            currentBrightnessIndex = 1;
        }

        int indexRef = currentBrightnessIndex;

        // Filters 3 and up map the index to 11 - index, so for example 2 becomes 9 and 10 becomes
        // 1, while the label still shows the raw index.
        if (currentFilterIndex >= 3) {
            // Filters from 3 up use the inverse index
            switch (indexRef) {
                case 1:
                    indexRef = 10;
                    break;
                case 2:
                    indexRef = 9;
                    break;
                case 3:
                    indexRef = 8;
                    break;
                case 4:
                    indexRef = 7;
                    break;
                case 5:
                    indexRef = 6;
                    break;
                case 6:
                    indexRef = 5;
                    break;
                case 7:
                    indexRef = 4;
                    break;
                case 8:
                    indexRef = 3;
                    break;
                case 9:
                    indexRef = 2;
                    break;
                case 10:
                    indexRef = 1;
                    break;
            }
        }

        // While paused, brightness is applied by ImageProcessing to the frozen frame and nothing
        // is saved; while live it goes to the camera hardware and the raw index is saved under the
        // key of the active camera.
        if (this.mImageProcessing.isPaused()) {
            if (currentFilterIndex >= 3) {
                this.mImageProcessing.setBrightnessIndex(indexRef);
            } else {
                this.mImageProcessing.setBrightnessIndex(currentBrightnessIndex);
            }
        } else {
            if (usingExternalCamera) {
                // USB brightness maps 1..10 onto 30..75 and rounds it; index 5 gives (4/9)*45+30 =
                // 50.
                mUVCCamera.setBrightness(Math.round(indexMapper(indexRef, 1, 10, 30.0f, 75.0f)));
                mSavedPreferences.edit().putInt("UVCBrightnessIndex", currentBrightnessIndex).apply();
            } else {
                // Exposure correction maps 1..10 onto -1.2..1.2; index 5 gives (4/9)*2.4-1.2 ≈
                // -0.133.
                camera.setExposureCorrection(indexMapper(indexRef, 1, 10, -1.20f, 1.20f));
                mSavedPreferences.edit().putInt("internalBrightnessIndex", currentBrightnessIndex).apply();
            }
        }

        showBrightnessView(currentBrightnessIndex);
    }

    private void framePropertyChanged() {
        // A change made after a paused frame was saved allows saving again and puts back the save
        // icon.
        if (mImageProcessing.isPaused() && mImageProcessing.isFrameSaved()) {
            this.mImageProcessing.allowSavePicture();
            mSaveImage.setImageResource(R.mipmap.saveb);
        }
    }

    private void pauseFrameProcessing() {
        this.mImageProcessing.pause();
        mPlayPauseButton.setImageResource(R.mipmap.play);
        // While paused, brightness and zoom are applied by ImageProcessing to the held frame,
        // starting from the current brightness index.
        this.mImageProcessing.applyBrightnessControl(currentBrightnessIndex);

        if (usingExternalCamera) {
            this.mImageProcessing.applyZoomControl();
            // pausedZoomIndex stores the zoom in force at the pause: 1 for the USB camera, the
            // current index for the internal one.
            pausedZoomIndex = 1;
        } else {
            this.mImageProcessing.applyZoomControl();
            pausedZoomIndex = currentZoomIndex;
        }

    }

    private void resumeFrameProcessing() {
        this.mImageProcessing.resume();
        mPlayPauseButton.setImageResource(R.mipmap.pausebutton);

        // Zoom control stays on for the USB camera, whose zoom always goes through
        // ImageProcessing; only the internal camera gives it back to the hardware.
        if (!usingExternalCamera) {
            this.mImageProcessing.notApplyZoomControl();
        }
        this.mImageProcessing.notApplyBrightnessControl();

    }

    private void togglePlayPause() {

        if (this.mImageProcessing.isPaused()) {
            resumeFrameProcessing();
        } else {
            pauseFrameProcessing();
        }

        // Brightness is re-applied through whichever path matches the new pause state.
        controlBrightnessStep(0);
    }

    private void toggleFlashlight() {
        // Only the internal camera has a flash; on the USB camera the button does nothing. The new
        // state is saved for mBannerHideTask to restore.
        if (!usingExternalCamera) {
            if (camera.getFlash() == Flash.OFF) {
                camera.setFlash(Flash.TORCH);
                flashlightButton.setImageResource(R.mipmap.flashon);
                mSavedPreferences.edit().putBoolean("flashlight", true).apply();
            } else {
                camera.setFlash(Flash.OFF);
                flashlightButton.setImageResource(R.mipmap.flashoff);
                mSavedPreferences.edit().putBoolean("flashlight", false).apply();
            }
        }
    }

    /**
     * t is -1, 0 or +1. The value is saved before it is wrapped, so an out-of-range value is
     * written first and then overwritten by the recursive call below.
     */
    private void controlFilter(int t) {
        currentFilterIndex += t;

        showBrightnessView(currentFilterIndex);
        showFilterView(currentFilterIndex);
        // Brightness is re-applied with the new index so the inversion for filters 3 and up takes
        // effect.
        controlBrightnessStep(0);

        mSavedPreferences.edit().putInt("filterIndex", currentFilterIndex).apply();

        switch (currentFilterIndex) {

            // Stepping below 1 wraps to 11, and the call with 0 saves and applies filter 11.
            case 0:
                currentFilterIndex = 11;
                controlFilter(0);
                break;
            case 1:
                // Filter 1 is natural colour, 2 and 3 are greyscale modes, and 4 through 11 are
                // two-colour high-contrast pairs.
                this.mImageProcessing.setNaturalRGBMode();
                break;

            case 2:
                this.mImageProcessing.setGrayScaleMode(false);
                break;

            case 3:
                this.mImageProcessing.setGrayScaleMode(true);
                break;

            case 4:
                this.mImageProcessing.setHiContrastMode(new MyColor("BLACK"), new MyColor("WHITE"));
                break;

            case 5:
                this.mImageProcessing.setHiContrastMode(new MyColor("BLACK"), new MyColor("YELLOW"));
                break;

            case 6:
                this.mImageProcessing.setHiContrastMode(new MyColor("BLACK"), new MyColor("GREEN"));
                break;

            case 7:
                this.mImageProcessing.setHiContrastMode(new MyColor("WHITE"), new MyColor("BLACK"));
                break;

            case 8:
                this.mImageProcessing.setHiContrastMode(new MyColor("WHITE"), new MyColor("BLUE"));
                break;

            case 9:
                this.mImageProcessing.setHiContrastMode(new MyColor("BLUE"), new MyColor("WHITE"));
                break;

            case 10:
                this.mImageProcessing.setHiContrastMode(new MyColor("BLUE"), new MyColor("YELLOW"));
                break;

            case 11:
                this.mImageProcessing.setHiContrastMode(new MyColor("YELLOW"), new MyColor("BLACK"));
                break;

            default:
                // Values from 12 up wrap to 1; for example stepping +1 from 11 gives 12, which
                // lands here and then re-applies filter 1.
                currentFilterIndex = 1;
                controlFilter(0);
                break;


        }

    }

    /**
     * Reads every setting back from preferences and re-applies it to the active camera.
     * usingExternalCamera at call time decides between the USB and internal keys.
     */
    private void restoreSettings() {

        this.mImageProcessing.showFramerate(mSavedPreferences.getBoolean("showFPS", false));
        currentFilterIndex = mSavedPreferences.getInt("filterIndex", 1);

        Bundle bundle = new Bundle();
        // Logs the restored filter index to Firebase Analytics as a selected-content event.
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Integer.toString(currentFilterIndex));
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "filtro");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        // Sound defaults to true when no value was saved, matching the value that
        // restoreDefaultSettings writes.
        soundEnabled = mSavedPreferences.getBoolean("soundEnabled", true);
        if (soundEnabled) {
            audioMuteButton.setImageResource(R.mipmap.speakeron);
        } else {
            audioMuteButton.setImageResource(R.mipmap.speakermute);
        }
        if (usingExternalCamera) {
            currentZoomIndex = mSavedPreferences.getInt("UVCZoomIndex", 5);
            currentBrightnessIndex = mSavedPreferences.getInt("UVCBrightnessIndex", 5);
        } else {
            currentZoomIndex = mSavedPreferences.getInt("internalZoomIndex", 5);
            currentBrightnessIndex = mSavedPreferences.getInt("internalBrightnessIndex", 5);
        }

        // The filter is applied after the saved brightness is read, since it re-applies and saves it.
        controlFilter(0);
        // Zoom and brightness run with a step of 0, which clamps, applies and saves the loaded
        // values.
        controlZoomStep(0);
        controlBrightnessStep(0);

    }

    private void restoreDefaultSettings() {

        // Writes the defaults for both cameras and then reloads, so the values take effect on
        // whichever camera is active.
        mSavedPreferences.edit().putInt("filterIndex", 1).apply();
        mSavedPreferences.edit().putInt("UVCZoomIndex", 5).apply();
        mSavedPreferences.edit().putInt("UVCBrightnessIndex", 5).apply();
        mSavedPreferences.edit().putBoolean("soundEnabled", true).apply();
        mSavedPreferences.edit().putBoolean("flashlight", false).apply();
        mSavedPreferences.edit().putInt("internalZoomIndex", 5).apply();
        mSavedPreferences.edit().putInt("internalBrightnessIndex", 5).apply();

        restoreSettings();

    }

    @Override
    public USBMonitor getUSBMonitor() {
        return mUSBMonitor;
    }

    @Override
    public void onDialogResult(boolean canceled) {
    }

    /**
     * Linear map from [in_min, in_max] to [out_min, out_max]; values outside the input range give
     * values outside the output range.
     */
    private float indexMapper(float x, float in_min, float in_max, float out_min, float out_max) {
        return (x - in_min) / (in_max - in_min) * (out_max - out_min) + out_min;
    }

    private final IFrameCallback mIFrameCallback = new IFrameCallback() {
        @Override
        public void onFrame(ByteBuffer frame) {
            // Copies the remaining bytes of the callback buffer into a new array before handing
            // them on.
            byte[] bytes = new byte[frame.remaining()];
            frame.get(bytes);

            // The size is fixed at 640x480 because onConnect sets that preview size.
            mImageProcessing.newFrame(bytes, 640, 480);
        }
    };

    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(final UsbDevice device) {
            //Detect if camera is attached
            final int camCount = mUSBMonitor.getDeviceCount();
            UsbDevice cam = null;

            if (device == null) {
                if (camCount > 0) {
                    cam = mUSBMonitor.getDeviceList().get(0);
                }
            } else {
                cam = device;
            }

            if (camCount == 1) {
                mUSBMonitor.requestPermission(cam);
            } else if (camCount > 1) {
                CameraDialog.showDialog(CameraActivity.this);
            }
        }

        @Override
        public void onDettach(final UsbDevice device) {
            // Arms the banner for the next resume or disconnect and turns off the zoom that
            // ImageProcessing applied for the USB camera.
            bannerEnabled = true;
            Toast toast = Toast.makeText(CameraActivity.this, getString(R.string.usb_disconnected), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 275);
            toast.show();

            mImageProcessing.notApplyZoomControl();
        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {

            Toast toast = Toast.makeText(CameraActivity.this, getString(R.string.usb_connected), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 275);
            toast.show();

            // The internal camera is closed before the USB camera opens, and any earlier UVC
            // camera is destroyed under mSync.
            showBanner();

            // Close Internal Camera to free resources
            camera.close();

            synchronized (mSync) {
                if (mUVCCamera != null) {
                    mUVCCamera.destroy();
                }
            }

            UVCdevice = device;
            USBDeviceOk = true;

            // openDevice throws SecurityException when permission was denied; USBDeviceOk then
            // stays false and no camera setup is queued.
            try {
                mUSBMonitor.openDevice(device);
            } catch (SecurityException e) {
                // User has denied permission to device
                USBDeviceOk = false;
            }

            if (USBDeviceOk) {

                runOnUiThread(new Runnable() {
                    @Override

                    public void run() {
                        // The hidden texture view is made visible on the UI thread, and a paused
                        // image is resumed so live USB frames are shown.
                        mUVCCameraView.setVisibility(View.VISIBLE);
                        mImageProcessing.setScreenSurfaceHolder(camera.getOutputFromPreview());
                        if (mImageProcessing.isPaused()) {
                            resumeFrameProcessing();
                        }
                    }
                });

                // Camera setup runs as a queued event off the UI thread. If the preview size is
                // rejected, the camera is destroyed and usingExternalCamera stays false.
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mSync) {
                            final UVCCamera camera = new UVCCamera();
                            camera.open(ctrlBlock);
                            try {
                                camera.setPreviewSize(640, 480, UVCCamera.FRAME_FORMAT_YUYV);
                            } catch (final IllegalArgumentException e) {
                                camera.destroy();
                                return;     // Return if can't set correctly
                            }

                            final SurfaceTexture st = mUVCCameraView.getSurfaceTexture();
                            // Without a SurfaceTexture no preview starts and usingExternalCamera
                            // stays false, but the camera is still stored and its frame callback
                            // set.
                            if (st != null) {
                                mUVCPreviewSurface = new Surface(st);
                                camera.setPreviewDisplay(mUVCPreviewSurface);
                                camera.startPreview();
                                usingExternalCamera = true;
                            }
                            synchronized (mSync) {
                                mUVCCamera = camera;

                                // USB zoom is applied by ImageProcessing from here on;
                                // resumeFrameProcessing leaves it on while this camera is in use.
                                mImageProcessing.applyZoomControl();
                                Log.d("debug", "ApplyZoomControl: indexRef = " + currentZoomIndex + "minZoomIndex = " + 1);

                                mUVCCamera.setFrameCallback(mIFrameCallback, 4);

                                mUVCCamera.updateCameraParams();

                                // Back on the UI thread, settings are reloaded with the USB keys
                                // because usingExternalCamera is now true, and the tap layer is
                                // shown so taps toggle the panel.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mUVCCameraView.setVisibility(View.GONE);
                                        restoreSettings();
                                        mUVCClickCatcher.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                    }
                }, 0);
            }

            // Logs the USB camera connection to Firebase Analytics as a hardware content event.
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Lupa Bolinha Conectada");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "hardware");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        }

        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {

            // A paused image is resumed before the camera switch so the internal camera's live
            // frames are shown.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mImageProcessing.isPaused()) {
                        resumeFrameProcessing();
                    }
                }
            });

            // Only the remembered device triggers teardown; other USB devices leaving are ignored.
            if (UVCdevice != null && UVCdevice.getDeviceId() == device.getDeviceId()) {

                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mSync) {
                            if (mUVCCamera != null) {
                                mUVCCamera.close();

                                if (mUVCPreviewSurface != null) {
                                    mUVCPreviewSurface.release();
                                }
                                // Clearing the flag before camera.open lets onOpened and
                                // restoreSettings use the internal-camera keys.
                                usingExternalCamera = false;
                                camera.open();
                            }
                        }
                    }
                }, 0);
                if (bannerEnabled) {
                    showBanner();
                    bannerEnabled = false;
                }

            }

        }

        @Override
        public void onCancel(final UsbDevice device) {
        }
    };

}
