package com.mathworks.toolbox.javabuilder.internal;

/**
 * The address of an mxArray of the MCR. The runtime reads it through {@link #get()}, so a subclass
 * may make the array on demand; it hands new arrays back as NativePtrs.
 */
public class NativePtr {
    /** The NULL address: an empty 0x0 array of unknown class. */
    public static final NativePtr NULL = new NativePtr();

    // Set by the runtime on the NativePtrs it returns.
    private long fAddress;

    protected NativePtr() {
    }

    protected NativePtr(NativePtr ptr) {
        fAddress = ptr.get();
    }

    protected long get() {
        return fAddress;
    }

    protected void set(NativePtr ptr) {
        fAddress = ptr.get();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NativePtr && get() == ((NativePtr) obj).get();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(get());
    }
}
