/*
 * Part of the stand-in for the camera view library (CameraView on the device's camera, through
 * android.hardware.Camera), whose served versions lack the members that the app calls.
 */
package com.otaliastudios.cameraview;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The camera view: opens the device's back camera, hands each preview frame (NV21) to the frame
 * processors on a worker thread, and shows what is drawn on {@link #getOutputFromPreview()}.
 */
public class CameraView extends ImageView {

    private static final String TAG = "CameraView";
    public static final int PERMISSION_REQUEST_CODE = 16;

    private final List<CameraListener> mListeners = new CopyOnWriteArrayList<>();
    private final List<FrameProcessor> mFrameProcessors = new CopyOnWriteArrayList<>();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final PreviewOutput mPreviewOutput = new PreviewOutput();
    private HandlerThread mFrameThread;
    private Camera mCamera;
    private Flash mFlash = Flash.OFF;

    /**
     * Extends ImageView and shows only the canvases posted through getOutputFromPreview, never the
     * camera preview itself, unlike the library's CameraView, which is a FrameLayout holding its
     * own preview surface.
     */
    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_XY);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (CameraListener listener : mListeners) {
                    listener.onGestureCallback();
                }
            }
        });
    }

    public void addCameraListener(CameraListener listener) {
        mListeners.add(listener);
    }

    public void addFrameProcessor(FrameProcessor processor) {
        mFrameProcessors.add(processor);
    }

    /** Opens the camera on the UI thread, asking for the CAMERA permission first if needed. */
    public void open() {
        if (postToUiThread(this::open)) {
            return;
        }
        if (mCamera != null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
            return;
        }
        try {
            mCamera = Camera.open(findBackCamera());
        } catch (RuntimeException e) {
            mCamera = null;
            CameraException error = new CameraException(e, CameraException.REASON_FAILED_TO_CONNECT);
            for (CameraListener listener : mListeners) {
                listener.onCameraError(error);
            }
            return;
        }
        if (CameraLogger.sLevel <= Log.INFO) {
            Log.i(TAG, "Camera opened");
        }
        Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
        final Size size = new Size(previewSize.width, previewSize.height);
        mFrameThread = new HandlerThread("CameraViewFrames");
        mFrameThread.start();
        final Handler frameHandler = new Handler(mFrameThread.getLooper());
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(final byte[] data, Camera camera) {
                frameHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Frame frame = new Frame(data, size);
                        for (FrameProcessor processor : mFrameProcessors) {
                            processor.process(frame);
                        }
                    }
                });
            }
        });
        applyFlash();
        mCamera.startPreview();
        // As on the device, the listeners hear of the opened camera after open() has returned.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                CameraOptions options = new CameraOptions();
                for (CameraListener listener : mListeners) {
                    listener.onCameraOpened(options);
                }
            }
        });
    }

    public void close() {
        if (postToUiThread(this::close)) {
            return;
        }
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            mFrameThread.quitSafely();
        }
    }

    public void destroy() {
        close();
        mListeners.clear();
        mFrameProcessors.clear();
    }

    public boolean isOpened() {
        return mCamera != null;
    }

    public void setFlash(Flash flash) {
        mFlash = flash;
        if (mCamera != null) {
            applyFlash();
        }
    }

    public Flash getFlash() {
        if (mCamera != null) {
            return Camera.Parameters.FLASH_MODE_TORCH.equals(mCamera.getParameters().getFlashMode())
                    ? Flash.TORCH : Flash.OFF;
        }
        return mFlash;
    }

    /** Zoom from 0 (none) to 1 (the camera's largest zoom). */
    public void setZoom(float zoom) {
        // The zoom is used unclamped here, unlike the library, which clamps it into 0 to 1 before
        // applying it.
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.isZoomSupported()) {
                parameters.setZoom(Math.round(zoom * parameters.getMaxZoom()));
                mCamera.setParameters(parameters);
            }
        }
    }

    /** Exposure correction in EV, within the camera's exposure compensation range. */
    public void setExposureCorrection(float ev) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            float step = parameters.getExposureCompensationStep();
            if (step > 0) {
                int index = Math.round(ev / step);
                index = Math.max(parameters.getMinExposureCompensation(),
                        Math.min(parameters.getMaxExposureCompensation(), index));
                parameters.setExposureCompensation(index);
                mCamera.setParameters(parameters);
            }
        }
    }

    /** The holder on which processed frames are drawn; the view shows each posted canvas. */
    public SurfaceHolder getOutputFromPreview() {
        return mPreviewOutput;
    }

    private void applyFlash() {
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setFlashMode(mFlash == Flash.TORCH
                ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(parameters);
    }

    /** Posts the call to the UI thread when it is made on another thread; true if posted. */
    private boolean postToUiThread(Runnable call) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return false;
        }
        mUiHandler.post(call);
        return true;
    }

    private static int findBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return id;
            }
        }
        throw new RuntimeException("No back-facing camera");
    }

    private Activity getActivity() {
        Context context = getContext();
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    /** A holder whose canvas draws into a bitmap of the view's size, shown when it is posted. */
    private class PreviewOutput implements SurfaceHolder {

        private Bitmap mBitmap;

        @Override
        public synchronized Canvas lockCanvas() {
            int width = getWidth();
            int height = getHeight();
            if (width == 0 || height == 0) {
                return null;
            }
            if (mBitmap == null || mBitmap.getWidth() != width || mBitmap.getHeight() != height) {
                mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(mBitmap);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            final Bitmap shown = mBitmap.copy(Bitmap.Config.ARGB_8888, false);
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    setImageBitmap(shown);
                }
            });
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, getWidth(), getHeight());
        }

        @Override
        public Surface getSurface() {
            return null;
        }

        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }
    }
}
