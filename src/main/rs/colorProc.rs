/*
 * Colour processing of the camera frames. The Android SDK's RenderScript compiler builds it into
 * raw/colorproc, which ScriptC_colorProc loads; the globals and kernels keep the binding's order.
 */
#pragma version(1)
#pragma rs java_package_name(br.com.zalsavio.lupaterra)
#pragma rs_fp_relaxed

uint32_t gScreenViewWidth;
uint32_t gScreenViewHeight;
uint32_t gYChannelLength;      // Bytes of the Y plane at the start of an NV21 frame

int gBrightnessIndex;
int gBrightnessIndexRef;
int gBrightnessStep;

rs_allocation gRGBoutput;

float foregroundColorR;
float foregroundColorG;
float foregroundColorB;
float foregroundColorA;
float backgroundColorR;
float backgroundColorG;
float backgroundColorB;
float backgroundColorA;
float hiContrastThreshold;

static float luminance(uchar4 in) {
    float4 pixel = rsUnpackColor8888(in);
    return 0.299f * pixel.r + 0.587f * pixel.g + 0.114f * pixel.b;
}

// The picture turned by 180 degrees within the screen view, read from gRGBoutput.
uchar4 RS_KERNEL rotateRGB(uchar4 in, uint32_t x, uint32_t y) {
    return rsGetElementAt_uchar4(gRGBoutput, gScreenViewWidth - 1 - x, gScreenViewHeight - 1 - y);
}

// Foreground colour where the pixel is darker than the threshold, background colour elsewhere.
void RS_KERNEL hiContrast(uchar4 in, uint32_t x, uint32_t y) {
    float4 color;
    if (luminance(in) < hiContrastThreshold) {
        color = (float4){foregroundColorR, foregroundColorG, foregroundColorB, foregroundColorA};
    } else {
        color = (float4){backgroundColorR, backgroundColorG, backgroundColorB, backgroundColorA};
    }
    rsSetElementAt_uchar4(gRGBoutput, rsPackColorTo8888(color), x, y);
}

void RS_KERNEL grayScale(uchar4 in, uint32_t x, uint32_t y) {
    float grey = luminance(in);
    rsSetElementAt_uchar4(gRGBoutput, rsPackColorTo8888(grey, grey, grey, 1.0f), x, y);
}

void RS_KERNEL grayScaleInverted(uchar4 in, uint32_t x, uint32_t y) {
    float grey = 1.0f - luminance(in);
    rsSetElementAt_uchar4(gRGBoutput, rsPackColorTo8888(grey, grey, grey, 1.0f), x, y);
}

// Moves the Y bytes by the brightness steps between the index and its reference; the colour
// bytes after the Y plane stay as they are.
uchar RS_KERNEL changeFrameBrightness(uchar in, uint32_t x) {
    if (x >= gYChannelLength) {
        return in;
    }
    int value = in + (gBrightnessIndex - gBrightnessIndexRef) * gBrightnessStep;
    return (uchar) clamp(value, 0, 255);
}
