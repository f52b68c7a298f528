/*
 * Sizes a TextureView so its measured box keeps a requested width-to-height ratio. setAspectRatio
 * stores the ratio and asks for a new layout, and onMeasure then trims the longer side of the
 * offered size before passing exact sizes to the base measure.
 */
package br.com.zalsavio.lupaterra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * TextureView that receives the USB camera's preview and keeps, when measured, the width to
 * height ratio given to setAspectRatio.
 */
public class SimpleUVCCameraTextureView extends TextureView {

    /** Width divided by height; 0 until set, which keeps the plain measure. */
    private double mRequestedAspect;

    public SimpleUVCCameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double aspectRatio) {
        // Only a changed ratio calls requestLayout, so setting the same value again costs no
        // layout pass.
        if (mRequestedAspect != aspectRatio) {
            mRequestedAspect = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A zero or negative ratio skips the trim, so the base class measures with the parent's
        // specs unchanged.
        if (mRequestedAspect > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // Shrinks the side that is too long for the ratio.
            if (width > height * mRequestedAspect) {
                // With 1000x600 offered and a ratio of 1.5, 1000 > 900, so the width becomes 900
                // and the height stays 600.
                width = (int) (height * mRequestedAspect);
            } else {
                // With 600x1000 offered and a ratio of 1.5, 600 is not above 1500, so the height
                // becomes 400 and the width stays 600.
                height = (int) (width / mRequestedAspect);
            }
            // EXACTLY makes the base measure take these sizes as they are, whatever mode the
            // parent offered.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
