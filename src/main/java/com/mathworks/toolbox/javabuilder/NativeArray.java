/*
 * Wraps a native mxArray handle that may instead hold serialized bytes, which get() turns into a
 * native array the first time the pointer is read. Copying, serialization and equality check
 * fSerialized first, so an array restored from a stream or from deserialize stays as bytes until
 * native code needs it. dispose frees whichever form is held and marks the object so later get()
 * calls throw; it is also reached from finalize and from a task handed to
 * MWMCR.scheduleShutdownTask.
 */
package com.mathworks.toolbox.javabuilder;

import com.mathworks.toolbox.javabuilder.internal.MWMCR;
import com.mathworks.toolbox.javabuilder.internal.NativePtr;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * NativeArray represents an off-heap (owned by the C API) mxArray.
 */
class NativeArray extends NativePtr implements Serializable {
    /**
     * Set only by dispose; it lets dispose return early on repeat calls and makes get() reject
     * later use.
     */
    private transient boolean fDisposed = false;
    
    /**
     * A non-null value means no native array has been created yet; an empty array stands for a
     * NULL mxArray.
     */
    private transient byte[] fSerialized = null;

    private transient Runnable disposeArrayRunnable = getShutdownRunnable();

    static final long serialVersionUID = -7339025305151942750L;

    NativeArray() {
        super(NULL);
    }
    
    NativeArray(NativePtr ptr) {
        super(ptr);
    }

    /**
     * Used by deserialize and deepCopy; no native memory is allocated until get() runs.
     */
    private NativeArray(byte[] data) {
        fSerialized = data;
    }

    NativeArray deepCopy() {
        if (null != fSerialized) {
            // Cloned so the copy and this object never share one byte array.
            return new NativeArray(fSerialized.clone());
        } else if (NULL.equals(this)) {
            return new NativeArray(NULL); // Make a copy.
        } else {
            return new NativeArray(MWMCR.getNativeMCR().mxDuplicateArray(this));
        }
    }
    
    NativeArray sharedCopy() {
        if (NULL.equals(this)) {
            return new NativeArray(NULL); // Make a copy.
        } else {
            return new NativeArray(MWMCR.getNativeMCR().mxCreateSharedCopy(this));
        }
    }
    
    /**
     * Deserializes the stored array data into a new mxArray on demand.
     */
    @Override
    protected long get() {
        if (null != fSerialized) {
            // A NULL array serialized by serialize() gives byte[0], which comes back here as NULL.
            if (0 == fSerialized.length) {
                set(NULL); // Empty arrays are represented with NULL.
            } else {
                set(MWMCR.getNativeMCR().mxDeserialize(fSerialized));
            }
            // Cleared so deserialization happens at most once; later calls return the stored
            // pointer.
            fSerialized = null;
        }
        if(fDisposed) {
            throw new IllegalStateException("Attempt to use an MWArray that has been disposed");
        }
        return super.get();
    }
    
    /**
     * Destroys the underlying C API mxArray, an action which should only be
     * performed if this NativeArray is no longer needed.
     */
    void dispose() {
        if(fDisposed)
            return;

        // Pending bytes own no native memory, so dropping them is enough; a NULL pointer has
        // nothing to destroy.
        if(null != fSerialized) {
            fSerialized = null;
        } else if (!NULL.equals(this)) {
            MWMCR.getNativeMCR().mxDestroyArray(this);
        }
        
        fDisposed = true;
    }
    
    @Override 
    protected void finalize() throws Throwable {
        try {
            dispose();
        } finally {
            super.finalize();
        }
    }
    
    /**
     * Pending bytes are returned as they are, so the caller shares this object's array.
     */
    byte[] serialize() {
        if (fSerialized != null) {
            return fSerialized;
        } else if (NULL.equals(this)) {
            return new byte[0];
        } else {
            return MWMCR.getNativeMCR().mxSerialize(this);
        }
    }

    static NativeArray deserialize(byte[] data) {
        return new NativeArray(data);
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        try {
            byte[] data;
            // The pointer and the other fields are transient, so only the byte form is written to
            // the stream.
            if (fSerialized != null) {
                data = fSerialized;
            } else {
                data = serialize();
            }
            if (data == null) {
                data = new byte[0];
            }
            out.writeObject(data);
        } catch (Exception e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        byte[] data = (byte[])in.readObject();
        // A null payload becomes empty, so get() later yields NULL.
        fSerialized = (null == data) ? new byte[0] : data;
        // Transient fields are not restored when an object is read from a stream, so the shutdown
        // task is scheduled again for this instance.
        disposeArrayRunnable = getShutdownRunnable();
    }

    private Runnable getShutdownRunnable() {
        return MWMCR.scheduleShutdownTask(new Runnable() {
            public void run() {
                NativeArray.this.dispose();
            }
        });
    }

    @Override 
    public boolean equals(Object obj) {
        return super.equals(obj);
    }
    
    @Override 
    public int hashCode() {
        return super.hashCode();
    }


    public MWClassID classID() {
        return MWClassID.valueOf(MWMCR.getNativeMCR().mxGetClassID(this));
    }

    public boolean dataEquals(NativeArray array) {
        // Bytes are compared directly only when both sides are still serialized.
        if (null != fSerialized && null != array.fSerialized) {
            return Arrays.equals(fSerialized, array.fSerialized);
        }
        return MWMCR.getNativeMCR().mxIsIdentical(this, array);
    }
}
