package br.com.zalsavio.lupaterra.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;
import android.view.SurfaceHolder;

import br.com.zalsavio.lupaterra.ScriptC_colorProc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Class responsible to process the frames from camera including scale and local processing
 * according to user preferences
 */

public class ImageProcessing
{
    private static final String IMG_PROC_TAG = "ImageProcessing";

    private Context mContext;
    private RenderScript mRs;
    private SurfaceHolder mScreenSurfaceHolder;
    private Paint mPaint;
    private Bitmap mFrameBitmap;

    /**
     * Frame size state: 0 to 9 count consecutive equal-size frames, 10 creates the allocations, 11
     * records the size and decides scaling, 12 means frames are being processed.
     */
    private int mFrameStableCount = 0;
    private int mLastFrameWidth = 0;
    private int mLastFrameHeight = 0;
    private int mFrameStableWidth = 0;
    private int mFrameStableHeight = 0;
    private byte[] mPausedFrameData;

    /**
     * These values must stay FRAME_STABLED_COUNT, +1 and +2, because checkIfFrameSizeIsStabled
     * steps through them one increment at a time.
     */
    private static final int FRAME_STABLED_COUNT_STABLED = 11;
    private static final int FRAME_STABLED_COUNT_IDLE = 12;

    private static final int FRAME_STABLED_COUNT = 10;

    /**
     * Only ever holds one of the PROCESSING_MODE_* constants, so processFrame can compare
     * references with ==.
     */
    private String mProcessingMode = PROCESSING_MODE_NONE;
    private MyColor mColorForeground;
    private MyColor mColorBackground;
    private float mHiContrastThreshold = 0.5f;

    private static final int BRIGHTNESS_LEVELS = 10;

    private static final String PROCESSING_MODE_NONE = "NONE";
    private static final String PROCESSING_MODE_HI_CONTRAST = "HI_CONTRAST";
    private static final String PROCESSING_MODE_GRAY_SCALE = "GRAY_SCALE";
    private static final String PROCESSING_MODE_GRAY_SCALE_INVERTED = "GRAY_SCALE_INVERTED";

    private static final boolean DEBUG = false;
    private boolean mScaleFrame = false;
    private boolean mCameraPaused = false;
    private boolean mFrameSaved = false;

    /**
     * Kept as float so the average at measureAverageFrameRate is a float division; the values stay
     * small whole numbers, so the == test stays exact.
     */
    private float mFrameCount = 0;
    private long mFrameTimeStart = 0;
    private float mFrameTimeSum = 0;
    private float mFrameAverageRate = 0;

    private static final int ZOOM_LEVELS = 10;
    /**
     * Valid range is 1 to ZOOM_LEVELS; see getZoomScaleFactor.
     */
    private int mZoomIndex = 1;
    private boolean mApplyZoom = false;

    private boolean mApplyBrightness = false;
    private int mBrightnessIndex = 1;
    private int mBrightnessIndexRef = 1;

    private boolean mShowFrameRate = false;


    /**
     * Constructor 2 without a SurfaceView
     * This can be used to just process the camera frames. In this case, a SurfaceHolder can be
     * set later through setScreenSurfaceHolder()
     * @param context
     */
    public ImageProcessing(Context context)
    {
        mContext = context;
        mRs = RenderScript.create(context);
        // Defaults are white on opaque black, used until setHiContrastMode is called.
        mColorForeground = new MyColor(1, 1, 1, 1);
        mColorBackground = new MyColor(0, 0, 0, 1);

        mPaint = new Paint();
        mPaint.setColor(Color.rgb(255, 0, 0));
        mPaint.setTextSize(50);
        mPaint.setStyle(Paint.Style.FILL);
    }


    /**
     * Constructor
     * @param screenSurfaceHolder Screen SurfaceHolder
     * @param context Context
     */
    public ImageProcessing(SurfaceHolder screenSurfaceHolder, Context context)
    {
        mScreenSurfaceHolder = screenSurfaceHolder;
        mRs = RenderScript.create(context);
        mColorForeground = new MyColor(1, 1, 1, 1);
        mColorBackground = new MyColor(0, 0, 0, 1);

        mPaint = new Paint();
        mPaint.setColor(Color.rgb(255, 0, 0));
        mPaint.setTextSize(50);
        mPaint.setStyle(Paint.Style.FILL);
    }


//******************************************************************************************
//
// Camera Paused/Resumed
//
//******************************************************************************************

    /**
     * Link a SurfaceViewHolder to this object
     * @param screenSurfaceHolder
     */
    public void setScreenSurfaceHolder(SurfaceHolder screenSurfaceHolder)
    {
        mScreenSurfaceHolder = screenSurfaceHolder;
    }


    /**
     * Return if the camera is paused or not
     */
    public boolean isPaused()
    {
        return mCameraPaused;
    }


    /**
     * Camera paused
     */
    public void pause()
    {
         // Only sets the flag; the frozen frame is copied on the next newFrame call.
         mCameraPaused = true;
    }


    /**
     * Camera resumed
     */
    public void resume()
    {
         mCameraPaused = false;
         // Dropping the copy makes the next pause freeze a fresh frame instead of the old one.
         mPausedFrameData = null;
         allowSavePicture();
    }


    /**
     * Toggle between paused state
     */
    public void togglePlayPause()
    {
        // XOR with true flips the flag.
        mCameraPaused ^= true;
        mPausedFrameData = null;
        allowSavePicture();
    }



//******************************************************************************************
//
// Frame Rate
//
//******************************************************************************************

    /**
     * Show or hide the frame rate on the screen
     */
    public void showFramerate(boolean show)
    {
        mShowFrameRate = show;
    }


//******************************************************************************************
//
// Frame save
//
//******************************************************************************************

    /**
     * Clear the "block saving" condition
     */
    public void allowSavePicture()
    {
        mFrameSaved = false;
    }


    /**
     * Set to block saving the same frame multiple times
     */
    private void blockSaveFrame()
    {
        mFrameSaved = true;
    }


    /**
     * Return true if frame was already saved
     * @return
     */
    public boolean isFrameSaved()
    {
        return mFrameSaved;
    }


    /**
     * Save the frame to the external storage path: /Lupa TERRA/Lupa TERRA Images
     * Returns true if the file was saved or was already saved
     * @return True if saved/saved before or false if there was a failure to save
     */
    public boolean saveFrame()
    {
        // Saving stays blocked until allowSavePicture runs (resume and togglePlayPause also call
        // it), so repeated requests on one frozen frame write one file.
        if (isFrameSaved())
        {
            return true;
        }

        // No frame has been drawn yet.
        if (mFrameBitmap == null)
        {
            return false;
        }

        File mediaFile = getOutputMediaFile();
        if (mediaFile == null)
        {
            Log.d(IMG_PROC_TAG, "Error creating media file, check storage permissions: ");
            return false;
        }

        try (FileOutputStream fos = new FileOutputStream(mediaFile))
        {
            // Writes mFrameBitmap, the last bitmap drawn after zoom and scaling; the fps text is
            // drawn on the canvas only, so it is not saved.
            if (!mFrameBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos))
            {
                return false;
            }
            // Blocked only after a complete write; failures leave saving allowed.
            blockSaveFrame();
            return true;
        }
        catch (FileNotFoundException e)
        {
            Log.d("Constraints", "File not found: " + e.getMessage());
        }
        catch (IOException e)
        {
            Log.d("Constraints", "Error accessing file: " + e.getMessage());
        }

        return false;
    }


    /**
     * Get an output media file in the app directory
     * Path: /Lupa TERRA/Lupa TERRA Images on the external storage
     * @return
     */
    private File getOutputMediaFile()
    {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/Lupa TERRA/Lupa TERRA Images");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists())
        {
            if (!mediaStorageDir.mkdirs())
            {
                return null;
            }
        }

        // The timestamp has one-second resolution.
        String timeStamp = new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date());

        String imageName = "LTerra_" + timeStamp + ".jpg";
        return new File(mediaStorageDir.getPath() + File.separator + imageName);
    }


//******************************************************************************************
//
// Processing Mode
//
//******************************************************************************************


    /**
     * Set Hi Contrast mode with the foreground and background colors
     */
    public void setHiContrastMode(MyColor foregroundColor, MyColor backgroundColor)
    {
        mProcessingMode = PROCESSING_MODE_HI_CONTRAST;
        mColorForeground = foregroundColor;
        mColorBackground = backgroundColor;
    }


    /**
     * Set Gray Scale mode
     */
    public void setGrayScaleMode(boolean invertedColors)
    {
        if (invertedColors)
        {
            mProcessingMode = PROCESSING_MODE_GRAY_SCALE_INVERTED;
        }
        else
        {
            mProcessingMode = PROCESSING_MODE_GRAY_SCALE;
        }
    }


    /**
     * Set to Processing mode to RGB mode
     */
    public void setNaturalRGBMode()
    {
        mProcessingMode = PROCESSING_MODE_NONE;
    }


//******************************************************************************************
//
// Frame Processing
//
//******************************************************************************************

    /**
     * New Frame received for processing
     * @param frame Frame object
     * ***Must be in the YCbCr_420_SP (NV21) format.***
     */
    public void newFrame(byte[] frame, int frameWidth, int frameHeight)
    {
        // Substitution happens before measurement, so the rate still follows camera callbacks, and
        // the frozen frame still goes through the current mode, zoom and brightness.
        if (isPaused())
        {
            frame = createPausedFrameData(frame);
        }

        // The very first call only starts the timer and returns false, so the first frame is
        // dropped.
        if (measureAverageFrameRate() == false)
        {
            return;
        }

        // Nothing is drawn until the size is stable, because the RenderScript allocations exist
        // only from then on.
        if (checkIfFrameSizeIsStabled(frame, frameWidth, frameHeight) == false)
        {
            return; // Size may be unstable
        }

        processFrame(frame, frameWidth, frameHeight);
    }


    /**
     * Process the frame and send it to the screen surface
     * @param frame Frame object
     * @param frameWidth
     * @param frameHeight
     */
    private void processFrame(byte[] frame, int frameWidth, int frameHeight)
    {
        byte[] framePre = frame;
        // Brightness is applied to the raw YUV bytes, before any colour conversion.
        if (mApplyBrightness)
        {
            framePre = brightnessProcessing(frame);
        }

        if (mProcessingMode == PROCESSING_MODE_HI_CONTRAST)
        {
            sendFrameToScreen(YUV_toHiContrast(framePre, frameWidth, frameHeight, mColorForeground, mColorBackground, mHiContrastThreshold));
        }
        else if (mProcessingMode == PROCESSING_MODE_GRAY_SCALE)
        {
            sendFrameToScreen(YUV_toGrayScale(framePre, frameWidth, frameHeight));
        }
        else if (mProcessingMode == PROCESSING_MODE_GRAY_SCALE_INVERTED)
        {
            sendFrameToScreen(YUV_toGrayScaleInverted(framePre, frameWidth, frameHeight));
        }
        else
        {
            sendFrameToScreen(YUV_toRGB(framePre, frameWidth, frameHeight));
        }
    }


    /**
     * Draw the frame on the screen surface
     * @param frameBitmap
     */
    private void sendFrameToScreen(Bitmap frameBitmap)
    {
        if (mScreenSurfaceHolder == null)
        {
            Log.e(IMG_PROC_TAG, "mScreenSurfaceHolder is null. Giving up sendFrameToScreen");
            return;
        }

        // lockCanvas can return null while the surface is not ready; nothing is locked then, so
        // nothing is unlocked.
        Canvas canvas = mScreenSurfaceHolder.lockCanvas();
        if (canvas == null)
        {
            Log.e(IMG_PROC_TAG, "Cannot draw onto the canvas as it's null");
            return;
        }

        if (mApplyZoom)
        {
            Log.d(IMG_PROC_TAG, "mApplyZoom: true");
            Log.d(IMG_PROC_TAG, "mZoomIndex: " + mZoomIndex);
            Log.d(IMG_PROC_TAG, "getZoomScaleFactor(): " + getZoomScaleFactor());
            // Zoom crops before scaling, so the crop is the part stretched to the screen.
            frameBitmap = zoomFrame(frameBitmap);
        }

        if (mScaleFrame)
        {
            frameBitmap = scaleBitmapFitScreen(frameBitmap, canvas.getWidth(), canvas.getHeight());
        }

        // Kept for saveFrame.
        mFrameBitmap = frameBitmap;
        // The destination rect equals the bitmap size, so drawing never scales; the image sits at
        // the top left.
        canvas.drawBitmap(frameBitmap, null, new Rect(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight()), null);

        if (mShowFrameRate)
        {
            displayFrameRateOnScreen(canvas);
        }

        mPaint.setStrokeWidth(3);

        // Every successful lockCanvas must be paired with this call.
        mScreenSurfaceHolder.unlockCanvasAndPost(canvas);
    }



//******************************************************************************************
//
// Frame Size control
//
//******************************************************************************************


    /**
     * Measure the frame Rate
     * @return
     */
    public boolean measureAverageFrameRate()
    {
        // First call ever: only starts the timer, no interval exists yet.
        if (mFrameCount == 0)
        {
            mFrameCount++;
            mFrameTimeStart = SystemClock.elapsedRealtime();
            return false;
        }

        // clear old values
        if (mFrameCount == FRAME_STABLED_COUNT)
        {
            // Window restart: the average covers at most 9 intervals before sum and count are
            // reset.
            mFrameTimeSum = 0;
            mFrameCount = 1;
        }

        // elapsedRealtime is monotonic milliseconds, unaffected by wall-clock changes.
        long frameTimeDuration = SystemClock.elapsedRealtime() - mFrameTimeStart;

        mFrameTimeSum = mFrameTimeSum + frameTimeDuration;
        // Milliseconds per frame, e.g. intervals of 30, 34 and 35 ms give 99 / 3 = 33 ms.
        mFrameAverageRate = mFrameTimeSum / mFrameCount;
        mFrameCount++;
        mFrameTimeStart = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * Check if the frame size is standing the same for FRAME_STABLED_COUNT times
     * After this, allocate an input and output with the same size of the frame
     * @param frame
     * @param width
     * @param height
     */
    private boolean checkIfFrameSizeIsStabled(byte[] frame, int width, int height)
    {
        // Running state: frames pass while the size matches the one recorded at state 11.
        if (mFrameStableCount == FRAME_STABLED_COUNT_IDLE) // Image proc in order with frame stabled
        {
            if ((mFrameStableWidth == width) && (mFrameStableHeight == height))
            {
                return true;
            }
            else // If the frame size changed, restart to search for a new block of equal size frames
            {
                // After the reset this frame falls through, records its size and returns false;
                // ten more matching frames are needed.
                mFrameStableCount = 0;
                // The old allocations are sized for the previous frame and are destroyed before
                // state 10 creates new ones.
                clearImageProcessingAllocations();
            }
        }
        else if (mFrameStableCount == FRAME_STABLED_COUNT_STABLED)
        {
            // Moves to the running state; this frame is the first one processed.
            mFrameStableCount++;
            mFrameStableWidth = width;
            mFrameStableHeight = height;
            // Scaling is decided only here, once per stable size. getScreenWidth returns 0 without
            // a surface or canvas, which makes this test false.
            if (mFrameStableWidth < getScreenWidth() - 50)
            {
                mScaleFrame = true;
                Log.d(IMG_PROC_TAG, "Scale frame needed");
            }
            else
            {
                Log.d(IMG_PROC_TAG, "No need to scale frame");
                mScaleFrame = false;
            }
            return true;
        }
        else if (mFrameStableCount == FRAME_STABLED_COUNT)  // Alloc and connect scripts
        {
            // frame.length sizes the input; for NV21 that is width * height * 3 / 2.
            setupAllocationsForImageProcessing(width, height, frame.length);
            mFrameStableCount++;
        }
        else    // Search for a block of FRAME_STABLED_COUNT equal size frames
        {
            // After a reset the first frame is compared with the size of the frame before it.
            if ((mLastFrameWidth == width) && (mLastFrameHeight == height))
            {
                mFrameStableCount++;
            }
            else
            {
                mFrameStableCount = 0;
            }
        }

        // Recorded on every path that returns false.
        mLastFrameWidth = width;
        mLastFrameHeight = height;

        return false;
    }

    /**
     * Setup the Render Script allocations based on the frame size and create the RenderScript scripts
     * @param width
     * @param height
     * @param frameLength
     */
    private void setupAllocationsForImageProcessing(int width, int height, int frameLength)
    {
        // Frame width and height set the RGBA outputs; the Y plane is the first width * height
        // bytes of NV21, e.g. 640x480 gives 307200 of 460800.
        Log.d(IMG_PROC_TAG, "Setup Image Processing Allocations: Frame width: " + width + " Frame Height: " + height);

         // Script to convert YUV to RGB
        yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(mRs, Element.U8_4(mRs));

        // One-dimensional byte buffer, e.g. 460800 bytes for a 640x480 NV21 frame.
        Type.Builder yuvType = new Type.Builder(mRs, Element.U8(mRs)).setX(frameLength);
        mInputImgProcAllocation = Allocation.createTyped(mRs, yuvType.create(), Allocation.USAGE_SCRIPT);

        // Aux and the final output share one RGBA size, matching the frame.
        Type.Builder rgbType = new Type.Builder(mRs, Element.RGBA_8888(mRs)).setX(width).setY(height);
        mOutputImgProcAllocationAux = Allocation.createTyped(mRs, rgbType.create(), Allocation.USAGE_SCRIPT);
        mOutputImgProcAllocation = Allocation.createTyped(mRs, rgbType.create(), Allocation.USAGE_SCRIPT);


        // Allocations for colorProc Scripts
        mColorProcScript  = new ScriptC_colorProc(mRs);

         // Set length of the Y channel
        mColorProcScript.set_gYChannelLength(width * height);
        mColorProcScript.set_gBrightnessStep(getBrightnessStep());
        mColorProcScript.set_gBrightnessIndexRef(mBrightnessIndexRef);
        mColorProcScript.set_gBrightnessIndex(mBrightnessIndex);
    }


    /**
     * Destroy the Render Allocations and the RenderScript scripts
     */
    private void clearImageProcessingAllocations()
    {
        Log.d(IMG_PROC_TAG, "Clean Image Processing Allocations");

        // Reached only from the running state, so these objects were created by
        // setupAllocationsForImageProcessing.
        yuvToRgbIntrinsic.destroy();
        mInputImgProcAllocation.destroy();
        mOutputImgProcAllocationAux.destroy();
        mOutputImgProcAllocation.destroy();
        mColorProcScript.destroy();
        // Until state 10 makes a new one, the brightness setters keep their values for it.
        mColorProcScript = null;
    }


    /**
     * Convert YUV to RGB
     * @param frame
     * @param width
     * @param height
     */
    private Bitmap YUV_toRGB(byte[] frame, int width, int height)
    {
        // The array length must equal the length the allocation was created with.
        mInputImgProcAllocation.copyFrom(frame);
        yuvToRgbIntrinsic.setInput(mInputImgProcAllocation);
        yuvToRgbIntrinsic.forEach(mOutputImgProcAllocation);

        // A new bitmap is created for every frame.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mOutputImgProcAllocation.copyTo(bitmap);
        return bitmap;
    }


    /**
     * Convert YUV to High Contrast
     * Color Foreground and Color Background can be set.
     * @param frame
     * @param width
     * @param height
     * @param foregroundColor
     * @param backgroundColor
     */
    private Bitmap YUV_toHiContrast(byte[] frame, int width, int height, MyColor foregroundColor, MyColor backgroundColor, float threshold)
    {
        // Convert YUV to RGBA 8888 into the aux allocation
        mInputImgProcAllocation.copyFrom(frame);
        yuvToRgbIntrinsic.setInput(mInputImgProcAllocation);
        yuvToRgbIntrinsic.forEach(mOutputImgProcAllocationAux);

        // Process the HiContrast. Inputs and outputs are 8888 RGBA
        mColorProcScript.set_gRGBoutput(mOutputImgProcAllocation);

        mColorProcScript.set_foregroundColorR(foregroundColor.getR());
        mColorProcScript.set_foregroundColorG(foregroundColor.getG());
        mColorProcScript.set_foregroundColorB(foregroundColor.getB());
        mColorProcScript.set_foregroundColorA(foregroundColor.getA());

        mColorProcScript.set_backgroundColorR(backgroundColor.getR());
        mColorProcScript.set_backgroundColorG(backgroundColor.getG());
        mColorProcScript.set_backgroundColorB(backgroundColor.getB());
        mColorProcScript.set_backgroundColorA(backgroundColor.getA());

        // mHiContrastThreshold is 0.5 and never changed in this class.
        mColorProcScript.set_hiContrastThreshold(threshold);

        // Reads the intrinsic result in Aux and writes into gRGBoutput bound above.
        mColorProcScript.forEach_hiContrast(mOutputImgProcAllocationAux);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mOutputImgProcAllocation.copyTo(bitmap);
        return bitmap;
    }


    /**
     * Convert YUV to Gray Scale
     * @param frame
     * @param width
     * @param height
     */
    private Bitmap YUV_toGrayScale(byte[] frame, int width, int height)
    {
        // Convert YUV to RGBA 8888 into the aux allocation
        mInputImgProcAllocation.copyFrom(frame);
        yuvToRgbIntrinsic.setInput(mInputImgProcAllocation);
        yuvToRgbIntrinsic.forEach(mOutputImgProcAllocationAux);

        // Process the grayScale. Inputs and outputs are 8888 RGBA
        mColorProcScript.set_gRGBoutput(mOutputImgProcAllocation);
        // Reads Aux, writes gRGBoutput; the two allocations must stay distinct.
        mColorProcScript.forEach_grayScale(mOutputImgProcAllocationAux);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mOutputImgProcAllocation.copyTo(bitmap);
        return bitmap;
    }


    /**
     * Convert YUV to Gray Scale inverted
     * @param frame
     * @param width
     * @param height
     */
    private Bitmap YUV_toGrayScaleInverted(byte[] frame, int width, int height)
    {
        // Convert YUV to RGBA 8888 into the aux allocation
        mInputImgProcAllocation.copyFrom(frame);
        yuvToRgbIntrinsic.setInput(mInputImgProcAllocation);
        yuvToRgbIntrinsic.forEach(mOutputImgProcAllocationAux);

        // Process the grayScale. Inputs and outputs are 8888 RGBA
        mColorProcScript.set_gRGBoutput(mOutputImgProcAllocation);
        mColorProcScript.forEach_grayScaleInverted(mOutputImgProcAllocationAux);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mOutputImgProcAllocation.copyTo(bitmap);
        return bitmap;
    }


    /**
     * Scales a Bitmap to fit the screen
     * Dimensions larger than the screen are kept, smaller ones are stretched to the screen size.
     * @param bitmap Bitmap to be scaled
     * @param maxWidth Screen width
     * @param maxHeight Screen height
     * @return Return the scaled Bitmap, or the same Bitmap if both dimensions are larger than the screen
     */
    private Bitmap scaleBitmapFitScreen(Bitmap bitmap, int maxWidth, int maxHeight)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Aspect ratio is not preserved: a dimension below the screen is stretched to it
        // independently.
        if ((width > maxWidth) && (height > maxHeight))
        {
            return bitmap;
        }

        if (width > maxWidth)
        {
            return Bitmap.createScaledBitmap(bitmap, width, maxHeight, false);
        }

        if (height > maxHeight)
        {
            return Bitmap.createScaledBitmap(bitmap, maxWidth, height, false);
        }

        return Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, false);
    }


    /**
     * Get the screen width by locking and unlocking the mScreenSurfaceHolder surface
     * @return
     */
    private int getScreenWidth()
    {
        int screenWidth = 0;
        if (mScreenSurfaceHolder == null)
        {
            return screenWidth;
        }

        // Unlocking posts this canvas to the screen; called once when the size stabilizes.
        Canvas canvas = mScreenSurfaceHolder.lockCanvas();
        if (canvas == null)
        {
            return screenWidth;
        }
        screenWidth = canvas.getWidth();
        mScreenSurfaceHolder.unlockCanvasAndPost(canvas);
        return screenWidth;
    }


    /**
     * Display the frame rate on the top left of the screen
     * @param canvas
     */
    private void displayFrameRateOnScreen(Canvas canvas)
    {
        // mFrameAverageRate is milliseconds per frame, e.g. 40 ms gives 25.0 fps; zero gives
        // Infinity.
        float fps = 1000 / mFrameAverageRate;
        canvas.drawText("fps:" + String.format("%.1f", fps), 50, 50, mPaint);
    }


    /**
     * Assign a new frame data if the state is paused or just return the alocated frame update
     * @param newFrameData
     * @return
     */
    private byte[] createPausedFrameData(byte[] newFrameData)
    {
        if (mPausedFrameData == null)
        {
            // Copied so later writes to the caller's array do not change the frozen image.
            mPausedFrameData = Arrays.copyOf(newFrameData, newFrameData.length);
        }

        return mPausedFrameData;
    }


    /**
     * Zoom into the Image by zoomLevels
     * @param inputBitMap
     * @return zoomed bitMap or inputBitmap if it's not zoomed
     */
    private Bitmap zoomFrame(Bitmap inputBitMap)
    {
        // Margin per side as a fraction: index 6 gives factor 0.5 and margin 0.25, so 1280x720
        // crops 640x360 at (320,180).
        double scaleDimensions = 1 - (double)getZoomScaleFactor();
        scaleDimensions = scaleDimensions / 2;

        int x = (int)(inputBitMap.getWidth() * scaleDimensions);
        int y = (int)(inputBitMap.getHeight() * scaleDimensions);
        int cropW = inputBitMap.getWidth() - (x * 2);
        int cropH = inputBitMap.getHeight() - (y * 2);

        // A null matrix means a pure crop, no resizing.
        return Bitmap.createBitmap(inputBitMap, x, y, cropW, cropH, null, true);
    }


//******************************************************************************************
//
// RenderScripts
//
//******************************************************************************************

    ScriptC_colorProc mColorProcScript;
    private Allocation mInputImgProcAllocation;
    private Allocation mOutputImgProcAllocationAux; // Aux holds the RGBA conversion before the color processing
    private Allocation mOutputImgProcAllocation;
    private Allocation mInputCameraAllocation;
    private Allocation mOutputAllocation;
    ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;


//******************************************************************************************
//
// Zoom
//
//******************************************************************************************


    /**
     * Enable Zoom Image processing
     */
    public void applyZoomControl()
    {
        mApplyZoom = true;
    }


    /**
     * Disable Zoom Image processing
     */
    public void notApplyZoomControl()
    {
        mApplyZoom = false;
    }


    /**
     * Calulate the scalefactor for the image
     * Ex.: zoom index 1 -> scale factor = 1.0
     * Ex.: zoom index 2 -> scale factor = 0.9
     * ...
     * @return
     */
    private float getZoomScaleFactor()
    {
        // Index 1 gives 1.0 and 10 gives 0.1; 11 would give 0 and a zero crop size.
        return ((ZOOM_LEVELS + 1) - mZoomIndex) / (float)ZOOM_LEVELS;
    }


    /**
     * Set the zoom level  index reference. Valid values: 1 to ZOOM_LEVELS
     * @param zoomIndex Set the zoom index. Where 1 = full image and 10 = 10% of the image around its center
     */
    public void setZoomIndex(int zoomIndex)
    {
        // Not range-checked; values outside 1 to ZOOM_LEVELS give zoomFrame a crop that is empty
        // or larger than the bitmap.
        mZoomIndex = zoomIndex;
    }


//******************************************************************************************
//
// Brightness
//
//******************************************************************************************


    /**
     * Enable brightness control
     */
    public void applyBrightnessControl(int indexRef)
    {
        mApplyBrightness = true;
        mBrightnessIndexRef = indexRef;
        // mColorProcScript exists only after the frame size has stabilized; it then takes both
        // indices from setupAllocationsForImageProcessing.
        if (mColorProcScript != null)
        {
            mColorProcScript.set_gBrightnessIndexRef(indexRef);
        }
        setBrightnessIndex(indexRef);
        Log.d(IMG_PROC_TAG, "applyBrightnessControl: indexRef: " + indexRef);
    }


    /**
     * Disable brightness control
     */
    public void notApplyBrightnessControl()
    {
        mApplyBrightness = false;
    }


    /**
     * Set the brightness level index reference
     */
    public void setBrightnessIndex(int brightnessIndex)
    {
        mBrightnessIndex = brightnessIndex;
        if (mColorProcScript != null)
        {
            mColorProcScript.set_gBrightnessIndex(brightnessIndex);
        }
    }


    /**
     * Apply Brightness change in the frame data raw
     */
    private byte[] brightnessProcessing(byte[] frame)
    {
        // Working on a copy keeps the caller's array, including the paused frame, at its original
        // brightness, so repeated frames do not brighten cumulatively.
        byte[] output = Arrays.copyOf(frame, frame.length);

        mInputImgProcAllocation.copyFrom(output);
        // Runs in place on the input allocation.
        mColorProcScript.forEach_changeFrameBrightness(mInputImgProcAllocation, mInputImgProcAllocation);
        // The conversion that follows reloads this allocation from the returned array.
        mInputImgProcAllocation.copyTo(output);

        return output;
    }

    /**
     * Brightness step passed to the colorProc script
     * @return
     */
    private int getBrightnessStep()
    {
        return 13;
    }
}
