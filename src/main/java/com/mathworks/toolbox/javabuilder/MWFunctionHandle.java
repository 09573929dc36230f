/*
 * Presents a native function-handle array as one opaque element. The handle's string form is
 * captured once at construction and then drives toString, hashCode and compareTo. Shape queries
 * return fixed 1-by-1 values. Element access returns null, set does nothing, and data conversion
 * throws UnsupportedOperationException.
 */
package com.mathworks.toolbox.javabuilder;

import com.mathworks.toolbox.javabuilder.internal.MWMCR;
import com.mathworks.toolbox.javabuilder.internal.NativePtr;

/** 
 * An MW function handle object.
 */
public class MWFunctionHandle extends MWBuiltinArray
{      
    private final String fExpr;

    /**
     * Package-level constructor
     */
    MWFunctionHandle(NativeArray array)
    {
        super(array);
        // The expression text is read from the native array once, so toString() needs no later
        // native call.
        fExpr = MWMCR.getNativeMCR().mxArrayToString(array);
    }
    /**
     * Package-level constructor
     */
    MWFunctionHandle(NativePtr pArray)
    {
        super(pArray);
        fExpr = MWMCR.getNativeMCR().mxArrayToString(pArray);
    }
    
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
    public Object sharedCopy()
    {
        return new MWFunctionHandle(getNativeArray().sharedCopy());
    }

    @Override
    public boolean equals(Object obj)
    {
        return super.equals(obj);
    }

    @Override
    public int hashCode()
    {
        // The hash comes from the captured expression string, not from the native hash used by the
        // superclass.
        return toString().hashCode();
    }

    @Override
    public String toString()
    {
        return fExpr;
    }

    @Override
    public int numberOfElements()
    {
        // A handle always counts as exactly one element, matching the fixed 1-by-1 dimensions
        // below.
        return 1;
    }
    
    @Override
    public int numberOfNonZeros() { return numberOfElements(); }

    @Override
    public int maximumNonZeros() { return 1; }

    @Override
    public MWClassID classID()
    {
        return MWClassID.FUNCTION;
    }

    @Override
    public Object[] toArray()
    {
        throw new UnsupportedOperationException(
                "MATLAB function handles can not be converted to Java data arrays");
    }

    @Override
    public int numberOfDimensions()
    {
    	return 2;    	
    }

    @Override
    public int[] getDimensions()
    {
        return new int [] {1, 1};
    }

    @Override
    public boolean isEmpty()
    {
        return false;
    }

    @Override
    public boolean isSparse()
    {
        return false;
    }

    @Override
    public int compareTo(Object obj)
    {
        // Ordering is lexical on string forms, and a null obj throws NullPointerException here
        // instead of returning -1.
        return this.toString().compareTo(obj.toString());
    }

    @Override
    public Object get(int index)
    {
        // Element reads yield null instead of throwing.
        return null;
    }

    @Override
    public Object get(int[] subscripts)
    {
        return null;
    }

    @Override
    public void set(int index, Object value)
    {
        // Writes are silently ignored.
        return;
    }

    @Override
    public void set(int[] subscripts, Object value)
    {
        return;
    }

    @Override
    public Object getData()
    {
    	throw new UnsupportedOperationException(
                       "getData not supported for FUNCTION array types");    	
    }

    @Override
    public void setData(Object data)
    {
    	throw new UnsupportedOperationException(
                       "setData not supported for FUNCTION array types");    	
    }

    @Override
    public int[] rowIndex() {
    	// Both index arrays are the fixed one-element array {1}.
    	return new int[]{1};
    }

    @Override
    public int[] columnIndex() {
        return new int[]{1};
    }
}
