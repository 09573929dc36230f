/*
 * Wraps one native array and forwards most queries (dimensions, element and nonzero counts,
 * emptiness, sparsity, comparison, hashing, string form) to the native runtime returned by
 * MWMCR.getNativeMCR(). Element and data access goes through MWUtil helpers, which are passed true
 * as their last argument. Each constructor stores a native array and then calls validate(), which
 * subclasses may override. A null argument is replaced by an empty array of class UNKNOWN. clone()
 * produces an independent deep copy, while sharedCopy() wraps the native shared copy in a new
 * wrapper.
 */
package com.mathworks.toolbox.javabuilder;

import com.mathworks.toolbox.javabuilder.internal.MWMCR;
import com.mathworks.toolbox.javabuilder.internal.NativePtr;

import java.io.ObjectStreamException;

class MWBuiltinArray extends MWArray
{
    // The wrapped native array; replaced by a deep copy when the object is cloned.
    private NativeArray fNativeArray;

    protected MWBuiltinArray()
    {
        // An empty UNKNOWN-class array is used instead of null, so validate() passes for the
        // no-argument constructor.
        fNativeArray = MWUtil.CreateEmptyArray(MWClassID.UNKNOWN);
        // validate() is called from the constructor, so a subclass override runs here, before that
        // subclass's own field initializers have run.
        validate();
    }

    /*
     * Package level NativeArray Constructor
     */
    MWBuiltinArray(NativeArray array)
    {
        // A null array falls back to an empty UNKNOWN array rather than reaching validate() as
        // null.
        fNativeArray =  (array == null)? MWUtil.CreateEmptyArray(MWClassID.UNKNOWN) : array;
        validate();
    }
    /*
     * Protected NativePtr Constructor
     */
    protected MWBuiltinArray(NativePtr pArray)
    {
        // A null pointer also falls back to an empty array, while any other pointer is wrapped in
        // a new NativeArray.
        fNativeArray =  (pArray == null)?
            MWUtil.CreateEmptyArray(MWClassID.UNKNOWN) :
            new NativeArray(pArray);
        validate();
    }


    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // super.clone() copies field references only, so both objects would briefly share one
        // native array.
        final MWBuiltinArray theCopy = (MWBuiltinArray)super.clone();
        // Replacing the field with a deep copy lets the clone and the original be modified or
        // disposed independently.
        theCopy.fNativeArray = fNativeArray.deepCopy();
        return theCopy;
    }

    /** Overridden in subclasses **/
    public Object sharedCopy() {
        // The plain MWBuiltinArray type is used here, and subclasses override this method to keep
        // their own type.
        return new MWBuiltinArray(getNativeArray().sharedCopy());
    }

    /*
     * Returns native array held in this instance
     */
    NativeArray getNativeArray() {
        return fNativeArray;
    }

    public byte[] serialize() {
        return getNativeArray().serialize();
    }

    public static MWArray deserialize(byte[] bytes) {
        // Null or zero-length input skips native deserialization and returns a wrapper built from
        // NativePtr.NULL.
        if(bytes == null || bytes.length == 0)
            return new MWBuiltinArray(NativePtr.NULL);
        // The wrapper is produced by MWUtil.ArrayPtr2MWArray rather than by a constructor of this
        // class.
        return MWUtil.ArrayPtr2MWArray(NativeArray.deserialize(bytes));
    }

    public MWClassID classID() {
        return getNativeArray().classID();
    }

    public int numberOfDimensions() {
        return MWMCR.getNativeMCR().mxGetNumberOfDimensions(getNativeArray());
    }

    public int[] getDimensions() {
        return MWMCR.getNativeMCR().mxGetDimensions(getNativeArray());
    }

    public boolean isEmpty() {
        return MWMCR.getNativeMCR().mxIsEmpty(getNativeArray());
    }

    public boolean isSparse() {
        return MWMCR.getNativeMCR().mxIsSparse(getNativeArray());
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares native contents through dataEquals, so two distinct arrays holding the
        // same data are equal.
        return null != obj &&  obj instanceof MWBuiltinArray &&
            getNativeArray().dataEquals(((MWBuiltinArray) obj).getNativeArray());
    }

    public int compareTo(Object obj) {
        // A null argument or one that is not an MWBuiltinArray returns -1 without any native call.
        if(null == obj || !(obj instanceof MWBuiltinArray)) return -1;
        return MWMCR.getNativeMCR().mxCompareArray(getNativeArray(), ((MWBuiltinArray) obj).getNativeArray());
    }

    @Override
    public int hashCode() {
        return MWMCR.getNativeMCR().mxGetHashValue(getNativeArray());
    }

    @Override
    public String toString() {
        return MWMCR.getNativeMCR().mxArrayToString(getNativeArray());
    }

    public int numberOfElements() {
        return MWMCR.getNativeMCR().mxGetNumberOfElements(getNativeArray());
    }
    
    public int numberOfNonZeros() {
        return MWMCR.getNativeMCR().mxGetNumberOfNonZeros(getNativeArray());
    }

    public int maximumNonZeros() {
        return MWMCR.getNativeMCR().mxGetAllocatedNonZeros(getNativeArray());
    }

    public void dispose() {
        getNativeArray().dispose();
    }

    public Object get(int index) {
        return MWUtil.getObjectAt(getNativeArray(), index, true);
    }

    public Object get(int[] index) {
        return MWUtil.getObjectAt(getNativeArray(), index, true);
    }

    public void set(int index, Object val) {
        MWUtil.setAt(getNativeArray(), index, val, true);
    }

    public void set(int[] index, Object val) {
        MWUtil.setAt(getNativeArray(), index, val, true);
    }

    public Object[] toArray() {
        return MWUtil.getArray(getNativeArray(), true);
    }

    public Object getData() {
        return MWUtil.getData(getNativeArray(), true);
    }

    public void setData(Object data) {
        MWUtil.setData(getNativeArray(), data, true);
    }

    public int[] rowIndex() {
        // Not cached; read from the native array on every call
        return MWUtil.getIndexArray(getNativeArray(), 1);
    }
    public int[] columnIndex() {
        // Not cached; read from the native array on every call
        return MWUtil.getIndexArray(getNativeArray(), 2);
    }

    /*
     * Returns the native array held by this object
     */
    private NativePtr getValue()
    {
        return getNativeArray();
    }

    protected void validate()
    {
        // A null handle is rejected with ArrayStoreException, so every other method can assume a
        // non-null native array.
        if(getNativeArray() == null)
            throw new ArrayStoreException("Attempt to create array with null handle");
    }

    protected Object readResolve() throws ObjectStreamException
    {
        // Deserialized instances are checked again, so a restored object without a native array is
        // refused.
        this.validate();
        return this;
    }
}
