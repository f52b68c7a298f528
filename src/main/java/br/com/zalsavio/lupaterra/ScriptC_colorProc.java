/*
 * Wraps a compute script loaded from a raw resource, exposing its global variables as Java setters
 * and getters and launching its five kernels over Allocations. Each setter writes the value into
 * the script with setVar, then caches it in a matching field, so a getter returns the last value
 * set through this object, never a value read back from the script. Unsigned 32-bit globals are
 * packed through one shared 4-byte FieldPacker, so their synchronized setters must not interleave.
 * Each forEach_ method checks element types, and for two-allocation kernels matching shapes,
 * before dispatching by kernel slot index.
 */
package br.com.zalsavio.lupaterra;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import android.renderscript.Type;

@SuppressWarnings({"UnusedDeclaration", "deprecation"})
public class ScriptC_colorProc extends ScriptC {
    // Resource name looked up at runtime in the app package's raw resources by the one-argument
    // constructor.
    private static final String __rs_resource_name = "colorproc";
    // Constructor
    public  ScriptC_colorProc(RenderScript rs) {
        // Resolves the raw resource id by name; getIdentifier yields 0 when no resource of that
        // name and type exists in the package.
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
                 __rs_resource_name, "raw", rs.getApplicationContext().getPackageName()));
    }

    public  ScriptC_colorProc(RenderScript rs, Resources resources, int id) {
        // Loads the script first, then builds the Element descriptors, so they exist before any
        // forEach_ call compares an Allocation's element against them.
        super(rs, resources, id);
        __U32 = Element.U32(rs);
        __I32 = Element.I32(rs);
        __ALLOCATION = Element.ALLOCATION(rs);
        __F32 = Element.F32(rs);
        // U8_4 is the four-byte-per-cell element that the rotateRGB, hiContrast, grayScale and
        // grayScaleInverted launchers require; U8 is the single-byte element used by
        // changeFrameBrightness.
        __U8_4 = Element.U8_4(rs);
        __U8 = Element.U8(rs);
    }

    private Element __U32;
    private Element __I32;
    private Element __ALLOCATION;
    private Element __F32;
    private Element __U8_4;
    private Element __U8;
    // Packers are created lazily on first use; only the U32 one is touched by the setters shown,
    // and all three U32 setters share it.
    private FieldPacker __rs_fp_U32;
    private FieldPacker __rs_fp_I32;
    private FieldPacker __rs_fp_ALLOCATION;
    private FieldPacker __rs_fp_F32;
    // Slot index passed to setVar and createFieldID; the indices 0 to 15 must line up with the
    // script's exported variable order or values land in the wrong global.
    private final static int mExportVarIdx_gScreenViewWidth = 0;
    // Held as long because Java int cannot carry the unsigned 32-bit range 0 to 4294967295 that
    // addU32 packs.
    private long mExportVar_gScreenViewWidth;
    public synchronized void set_gScreenViewWidth(long v) {
        // Reusing the packer needs reset to rewind the write position to 0; without it the second
        // call would try to write bytes 4 to 7 of a 4-byte buffer.
        if (__rs_fp_U32!= null) {
            __rs_fp_U32.reset();
        } else {
            __rs_fp_U32 = new FieldPacker(4);
        }
        __rs_fp_U32.addU32(v);
        // The packer's 4 bytes are copied into the script's slot here; the Java cache is updated
        // only after that call returns, so a failing setVar leaves the old cached value.
        setVar(mExportVarIdx_gScreenViewWidth, __rs_fp_U32);
        mExportVar_gScreenViewWidth = v;
    }

    // Not synchronized, so a read racing a setter may see the value from before that setter
    // finished.
    public long get_gScreenViewWidth() {
        return mExportVar_gScreenViewWidth;
    }

    // FieldID lets this global be linked as a connection target when building a ScriptGroup; the
    // null argument passes no Element.
    public Script.FieldID getFieldID_gScreenViewWidth() {
        return createFieldID(mExportVarIdx_gScreenViewWidth, null);
    }

    private final static int mExportVarIdx_gScreenViewHeight = 1;
    private long mExportVar_gScreenViewHeight;
    public synchronized void set_gScreenViewHeight(long v) {
        if (__rs_fp_U32!= null) {
            __rs_fp_U32.reset();
        } else {
            __rs_fp_U32 = new FieldPacker(4);
        }
        __rs_fp_U32.addU32(v);
        setVar(mExportVarIdx_gScreenViewHeight, __rs_fp_U32);
        mExportVar_gScreenViewHeight = v;
    }

    public long get_gScreenViewHeight() {
        return mExportVar_gScreenViewHeight;
    }

    public Script.FieldID getFieldID_gScreenViewHeight() {
        return createFieldID(mExportVarIdx_gScreenViewHeight, null);
    }

    private final static int mExportVarIdx_gYChannelLength = 2;
    private long mExportVar_gYChannelLength;
    // Same packer path as the two screen-size setters; they share a lock through synchronized,
    // since all three mutate one packer.
    public synchronized void set_gYChannelLength(long v) {
        if (__rs_fp_U32!= null) {
            __rs_fp_U32.reset();
        } else {
            __rs_fp_U32 = new FieldPacker(4);
        }
        __rs_fp_U32.addU32(v);
        setVar(mExportVarIdx_gYChannelLength, __rs_fp_U32);
        mExportVar_gYChannelLength = v;
    }

    public long get_gYChannelLength() {
        return mExportVar_gYChannelLength;
    }

    public Script.FieldID getFieldID_gYChannelLength() {
        return createFieldID(mExportVarIdx_gYChannelLength, null);
    }

    private final static int mExportVarIdx_gBrightnessIndex = 3;
    private int mExportVar_gBrightnessIndex;
    public synchronized void set_gBrightnessIndex(int v) {
        // Signed ints go straight through setVar's int overload, so no packer is needed.
        setVar(mExportVarIdx_gBrightnessIndex, v);
        mExportVar_gBrightnessIndex = v;
    }

    public int get_gBrightnessIndex() {
        return mExportVar_gBrightnessIndex;
    }

    public Script.FieldID getFieldID_gBrightnessIndex() {
        return createFieldID(mExportVarIdx_gBrightnessIndex, null);
    }

    private final static int mExportVarIdx_gBrightnessIndexRef = 4;
    private int mExportVar_gBrightnessIndexRef;
    public synchronized void set_gBrightnessIndexRef(int v) {
        setVar(mExportVarIdx_gBrightnessIndexRef, v);
        mExportVar_gBrightnessIndexRef = v;
    }

    public int get_gBrightnessIndexRef() {
        return mExportVar_gBrightnessIndexRef;
    }

    public Script.FieldID getFieldID_gBrightnessIndexRef() {
        return createFieldID(mExportVarIdx_gBrightnessIndexRef, null);
    }

    private final static int mExportVarIdx_gBrightnessStep = 5;
    private int mExportVar_gBrightnessStep;
    public synchronized void set_gBrightnessStep(int v) {
        setVar(mExportVarIdx_gBrightnessStep, v);
        mExportVar_gBrightnessStep = v;
    }

    public int get_gBrightnessStep() {
        return mExportVar_gBrightnessStep;
    }

    public Script.FieldID getFieldID_gBrightnessStep() {
        return createFieldID(mExportVarIdx_gBrightnessStep, null);
    }

    private final static int mExportVarIdx_gRGBoutput = 6;
    private Allocation mExportVar_gRGBoutput;
    // The Allocation reference is bound into the script and also kept here, so get_gRGBoutput
    // returns that same object.
    public synchronized void set_gRGBoutput(Allocation v) {
        setVar(mExportVarIdx_gRGBoutput, v);
        mExportVar_gRGBoutput = v;
    }

    public Allocation get_gRGBoutput() {
        return mExportVar_gRGBoutput;
    }

    public Script.FieldID getFieldID_gRGBoutput() {
        return createFieldID(mExportVarIdx_gRGBoutput, null);
    }

    private final static int mExportVarIdx_foregroundColorR = 7;
    private float mExportVar_foregroundColorR;
    // Each color channel is a separate float global, so setting one color takes four setter calls,
    // each a separate setVar.
    public synchronized void set_foregroundColorR(float v) {
        setVar(mExportVarIdx_foregroundColorR, v);
        mExportVar_foregroundColorR = v;
    }

    public float get_foregroundColorR() {
        return mExportVar_foregroundColorR;
    }

    public Script.FieldID getFieldID_foregroundColorR() {
        return createFieldID(mExportVarIdx_foregroundColorR, null);
    }

    private final static int mExportVarIdx_foregroundColorG = 8;
    private float mExportVar_foregroundColorG;
    public synchronized void set_foregroundColorG(float v) {
        setVar(mExportVarIdx_foregroundColorG, v);
        mExportVar_foregroundColorG = v;
    }

    public float get_foregroundColorG() {
        return mExportVar_foregroundColorG;
    }

    public Script.FieldID getFieldID_foregroundColorG() {
        return createFieldID(mExportVarIdx_foregroundColorG, null);
    }

    private final static int mExportVarIdx_foregroundColorB = 9;
    private float mExportVar_foregroundColorB;
    public synchronized void set_foregroundColorB(float v) {
        setVar(mExportVarIdx_foregroundColorB, v);
        mExportVar_foregroundColorB = v;
    }

    public float get_foregroundColorB() {
        return mExportVar_foregroundColorB;
    }

    public Script.FieldID getFieldID_foregroundColorB() {
        return createFieldID(mExportVarIdx_foregroundColorB, null);
    }

    private final static int mExportVarIdx_foregroundColorA = 10;
    private float mExportVar_foregroundColorA;
    public synchronized void set_foregroundColorA(float v) {
        setVar(mExportVarIdx_foregroundColorA, v);
        mExportVar_foregroundColorA = v;
    }

    public float get_foregroundColorA() {
        return mExportVar_foregroundColorA;
    }

    public Script.FieldID getFieldID_foregroundColorA() {
        return createFieldID(mExportVarIdx_foregroundColorA, null);
    }

    private final static int mExportVarIdx_backgroundColorR = 11;
    private float mExportVar_backgroundColorR;
    public synchronized void set_backgroundColorR(float v) {
        setVar(mExportVarIdx_backgroundColorR, v);
        mExportVar_backgroundColorR = v;
    }

    public float get_backgroundColorR() {
        return mExportVar_backgroundColorR;
    }

    public Script.FieldID getFieldID_backgroundColorR() {
        return createFieldID(mExportVarIdx_backgroundColorR, null);
    }

    private final static int mExportVarIdx_backgroundColorG = 12;
    private float mExportVar_backgroundColorG;
    public synchronized void set_backgroundColorG(float v) {
        setVar(mExportVarIdx_backgroundColorG, v);
        mExportVar_backgroundColorG = v;
    }

    public float get_backgroundColorG() {
        return mExportVar_backgroundColorG;
    }

    public Script.FieldID getFieldID_backgroundColorG() {
        return createFieldID(mExportVarIdx_backgroundColorG, null);
    }

    private final static int mExportVarIdx_backgroundColorB = 13;
    private float mExportVar_backgroundColorB;
    public synchronized void set_backgroundColorB(float v) {
        setVar(mExportVarIdx_backgroundColorB, v);
        mExportVar_backgroundColorB = v;
    }

    public float get_backgroundColorB() {
        return mExportVar_backgroundColorB;
    }

    public Script.FieldID getFieldID_backgroundColorB() {
        return createFieldID(mExportVarIdx_backgroundColorB, null);
    }

    private final static int mExportVarIdx_backgroundColorA = 14;
    private float mExportVar_backgroundColorA;
    public synchronized void set_backgroundColorA(float v) {
        setVar(mExportVarIdx_backgroundColorA, v);
        mExportVar_backgroundColorA = v;
    }

    public float get_backgroundColorA() {
        return mExportVar_backgroundColorA;
    }

    public Script.FieldID getFieldID_backgroundColorA() {
        return createFieldID(mExportVarIdx_backgroundColorA, null);
    }

    private final static int mExportVarIdx_hiContrastThreshold = 15;
    private float mExportVar_hiContrastThreshold;
    // Stored and forwarded as given; no range check happens on the Java side.
    public synchronized void set_hiContrastThreshold(float v) {
        setVar(mExportVarIdx_hiContrastThreshold, v);
        mExportVar_hiContrastThreshold = v;
    }

    public float get_hiContrastThreshold() {
        return mExportVar_hiContrastThreshold;
    }

    public Script.FieldID getFieldID_hiContrastThreshold() {
        return createFieldID(mExportVarIdx_hiContrastThreshold, null);
    }

    // Kernel slot numbers 1 to 5 passed to forEach and createKernelID; each must match the
    // script's kernel order.
    private final static int mExportForEachIdx_rotateRGB = 1;
    public Script.KernelID getKernelID_rotateRGB() {
        // KernelID lets this kernel be added to a ScriptGroup instead of launched directly.
        return createKernelID(mExportForEachIdx_rotateRGB, 59, null, null);
    }

    // Passing null launch options runs the kernel over every cell of the allocations.
    public void forEach_rotateRGB(Allocation ain, Allocation aout) {
        forEach_rotateRGB(ain, aout, null);
    }

    public void forEach_rotateRGB(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        // check aout
        if (!aout.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        // Verify dimensions
        Type tIn = ain.getType();
        Type tOut = aout.getType();
        // Input and output must agree in cell count, each axis, faces and mipmaps; for example
        // 640×480 in and 480×640 out fail on X even though both hold 307200 cells.
        if ((tIn.getCount() != tOut.getCount()) ||
            (tIn.getX() != tOut.getX()) ||
            (tIn.getY() != tOut.getY()) ||
            (tIn.getZ() != tOut.getZ()) ||
            (tIn.hasFaces() != tOut.hasFaces()) ||
            (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        // Dispatch happens only after every check passes; the null argument passes no usrData.
        forEach(mExportForEachIdx_rotateRGB, ain, aout, null, sc);
    }

    private final static int mExportForEachIdx_hiContrast = 2;
    public Script.KernelID getKernelID_hiContrast() {
        return createKernelID(mExportForEachIdx_hiContrast, 57, null, null);
    }

    public void forEach_hiContrast(Allocation ain) {
        forEach_hiContrast(ain, null);
    }

    // Takes only an input Allocation and passes null as the output, so there is no shape to
    // compare and only the element type is checked.
    public void forEach_hiContrast(Allocation ain, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }


        forEach(mExportForEachIdx_hiContrast, ain, null, null, sc);
    }

    private final static int mExportForEachIdx_grayScale = 3;
    public Script.KernelID getKernelID_grayScale() {
        return createKernelID(mExportForEachIdx_grayScale, 57, null, null);
    }

    public void forEach_grayScale(Allocation ain) {
        forEach_grayScale(ain, null);
    }

    // Same single-input pattern as hiContrast: U8_4 check, then launch with no output allocation.
    public void forEach_grayScale(Allocation ain, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }


        forEach(mExportForEachIdx_grayScale, ain, null, null, sc);
    }

    private final static int mExportForEachIdx_grayScaleInverted = 4;
    public Script.KernelID getKernelID_grayScaleInverted() {
        return createKernelID(mExportForEachIdx_grayScaleInverted, 57, null, null);
    }

    public void forEach_grayScaleInverted(Allocation ain) {
        forEach_grayScaleInverted(ain, null);
    }

    // Differs from forEach_grayScale only in the kernel slot it dispatches.
    public void forEach_grayScaleInverted(Allocation ain, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }


        forEach(mExportForEachIdx_grayScaleInverted, ain, null, null, sc);
    }

    private final static int mExportForEachIdx_changeFrameBrightness = 5;
    public Script.KernelID getKernelID_changeFrameBrightness() {
        return createKernelID(mExportForEachIdx_changeFrameBrightness, 43, null, null);
    }

    public void forEach_changeFrameBrightness(Allocation ain, Allocation aout) {
        forEach_changeFrameBrightness(ain, aout, null);
    }

    // Works on single-byte U8 cells, unlike the four-byte kernels above, so a U8_4 image
    // Allocation is rejected here.
    public void forEach_changeFrameBrightness(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(__U8)) {
            throw new RSRuntimeException("Type mismatch with U8!");
        }

        // check aout
        if (!aout.getType().getElement().isCompatible(__U8)) {
            throw new RSRuntimeException("Type mismatch with U8!");
        }

        // Verify dimensions
        Type tIn = ain.getType();
        Type tOut = aout.getType();
        // Same shape rule as rotateRGB: for example, an input of 1000 U8 cells needs an output of
        // 1000 cells with the same X, Y and Z.
        if ((tIn.getCount() != tOut.getCount()) ||
            (tIn.getX() != tOut.getX()) ||
            (tIn.getY() != tOut.getY()) ||
            (tIn.getZ() != tOut.getZ()) ||
            (tIn.hasFaces() != tOut.hasFaces()) ||
            (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        forEach(mExportForEachIdx_changeFrameBrightness, ain, aout, null, sc);
    }

}
