package com.mathworks.toolbox.javabuilder;

import java.io.Serializable;

/**
 * The base of the MATLAB arrays: a Java object holding an array of the MCR.
 * Indices and subscripts are 1-based, as in MATLAB; data are laid out in column-major order.
 */
public abstract class MWArray implements Cloneable, Comparable<Object>, Disposable, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Disposes an MWArray, or each MWArray in an array of them (nested arrays included).
     * Other objects and nulls are passed over.
     * @param arrays An MWArray or an Object[] holding MWArrays.
     */
    public static void disposeArray(Object arrays) {
        if (arrays instanceof MWArray) {
            ((MWArray) arrays).dispose();
        } else if (arrays instanceof Object[]) {
            for (Object array : (Object[]) arrays)
                disposeArray(array);
        }
    }

    /**
     * @return A deep copy of this array, independent of it.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /** @return A copy of this array that may share its data. */
    public abstract Object sharedCopy();

    /** @return The array in the MCR's serialized form. */
    public abstract byte[] serialize();

    /** @return The MATLAB class of the array. */
    public abstract MWClassID classID();

    /** @return The number of dimensions, at least 2. */
    public abstract int numberOfDimensions();

    /** @return The size of each dimension. */
    public abstract int[] getDimensions();

    /** @return {@code true} if the array has no elements. */
    public abstract boolean isEmpty();

    /** @return {@code true} if the array is sparse. */
    public abstract boolean isSparse();

    /** @return The number of elements. */
    public abstract int numberOfElements();

    /** @return The number of non-zero elements. */
    public abstract int numberOfNonZeros();

    /** @return The number of non-zero elements the array has room for. */
    public abstract int maximumNonZeros();

    /** Frees the array of the MCR; the array can not be used afterwards. */
    public abstract void dispose();

    /**
     * @param index The linear index.
     * @return The element at the index.
     */
    public abstract Object get(int index);

    /**
     * @param index The subscripts, one per dimension.
     * @return The element at the subscripts.
     */
    public abstract Object get(int[] index);

    /**
     * @param index The linear index.
     * @param element The new element.
     */
    public abstract void set(int index, Object element);

    /**
     * @param index The subscripts, one per dimension.
     * @param element The new element.
     */
    public abstract void set(int[] index, Object element);

    /** @return A Java array shaped by the dimensions, holding the data. */
    public abstract Object[] toArray();

    /** @return The data as a flat Java array in column-major order. */
    public abstract Object getData();

    /** @param data The new data as a flat Java array in column-major order. */
    public abstract void setData(Object data);

    /** @return The 1-based row indices of the non-zero elements. */
    public abstract int[] rowIndex();

    /** @return The 1-based column indices of the non-zero elements. */
    public abstract int[] columnIndex();
}
