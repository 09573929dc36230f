package com.mathworks.toolbox.javabuilder.internal;

import java.io.PrintStream;
import java.util.concurrent.Callable;

/**
 * The API of the MCR. {@link MWMCR#getNativeMCR()} binds its methods to the runtime library.
 * NativePtr arguments carry mxArray addresses (NULL is an empty 0x0 array of unknown class);
 * element and field indices are 0-based, as in MATLAB's C API. The runtime raises a Java
 * exception for a bad index or an array of the wrong class.
 */
public final class NativeMCR {

    /**
     * Package-private, so code outside this package gets its instance from MWMCR#getNativeMCR().
     * Every method is synchronized on that one object, so calls into the runtime from different
     * threads run one at a time.
     */
    NativeMCR() {
    }

    // Application functions.
    public synchronized native boolean mclInitializeApplication(String[] options);
    public synchronized native boolean mclIsMCRInitialized();
    public synchronized native boolean mclIsJVMEnabled();
    public synchronized native boolean mclIsNoDisplaySet();
    public synchronized native String mclGetLogFileName();
    public synchronized native void mclSetDefaultPrintHandlers(Callable<PrintStream> out, Callable<PrintStream> err);

    // MCR instance functions.
    /** @return The handle of a new MCR instance. */
    public synchronized native long mclCreateInstance(Callable<PrintStream> out, Callable<PrintStream> err);
    /** Throws IllegalStateException for an instance that is not running. */
    public synchronized native void mclTerminateInstance(long instance);
    /** Returns when the instance's figures are closed; throws IllegalStateException for an instance that is not running. */
    public synchronized native void mclWaitForFiguresToDie(long instance);

    // Array functions.
    public synchronized native NativePtr mxCreateStructArray(int[] dims, String[] fieldNames);
    /** Creates a zero-filled numeric, char or logical array. */
    public synchronized native NativePtr mxCreateNumericArray(int[] dims, int classID);
    /** @return A copy of the elements as an array of the class's primitive Java type. */
    public synchronized native Object mxGetData(NativePtr array);
    /** @param data As many elements as the array has, in an array of the class's primitive Java type. */
    public synchronized native void mxSetData(NativePtr array, Object data);
    /** @return The field's value, still owned by the struct; NULL for an empty field. */
    public synchronized native NativePtr mxGetFieldByNumber(NativePtr array, int index, int field);
    /** Sets a field's value, which the struct takes over, and destroys the previous one. */
    public synchronized native void mxSetFieldByNumber(NativePtr array, int index, int field, NativePtr value);
    /**
     * For NULL this returns 0, the unknown class, as RuntimeTest checks.
     */
    public synchronized native int mxGetClassID(NativePtr array);
    public synchronized native int mxGetNumberOfDimensions(NativePtr array);
    public synchronized native int[] mxGetDimensions(NativePtr array);
    public synchronized native int mxGetNumberOfElements(NativePtr array);
    public synchronized native boolean mxIsEmpty(NativePtr array);
    public synchronized native boolean mxIsSparse(NativePtr array);
    public synchronized native int mxGetNumberOfNonZeros(NativePtr array);
    public synchronized native int mxGetAllocatedNonZeros(NativePtr array);
    public synchronized native int mxGetNumberOfFields(NativePtr array);
    public synchronized native String[] mxGetFieldNames(NativePtr array);
    /** @return The field's number, or -1 if there is no such field. */
    public synchronized native int mxGetFieldNumber(NativePtr array, String name);
    public synchronized native String mxArrayToString(NativePtr array);
    public synchronized native boolean mxIsIdentical(NativePtr array, NativePtr other);
    public synchronized native int mxCompareArray(NativePtr array, NativePtr other);
    public synchronized native int mxGetHashValue(NativePtr array);
    /**
     * Makes an independent copy: changing the copy leaves the source as it was, which clone()
     * depends on.
     */
    public synchronized native NativePtr mxDuplicateArray(NativePtr array);
    public synchronized native NativePtr mxCreateSharedCopy(NativePtr array);
    public synchronized native byte[] mxSerialize(NativePtr array);
    public synchronized native NativePtr mxDeserialize(byte[] data);
    /**
     * Frees the array. A value from mxGetFieldByNumber is still owned by its struct, so it must
     * not be passed here. A value given to mxSetFieldByNumber belongs to the struct from then on
     * and must not be passed here either.
     */
    public synchronized native void mxDestroyArray(NativePtr array);
}
