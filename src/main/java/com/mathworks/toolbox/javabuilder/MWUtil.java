package com.mathworks.toolbox.javabuilder;

import com.mathworks.toolbox.javabuilder.internal.MWMCR;
import com.mathworks.toolbox.javabuilder.internal.NativeMCR;
import com.mathworks.toolbox.javabuilder.internal.NativePtr;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Conversions between Java data and the MCR's arrays, and the index arithmetic of the array
 * classes. Indices and subscripts are 1-based, as in MATLAB; data are in column-major order.
 * The {@code real} flags select the real part of the data, the only part these arrays hold.
 */
class MWUtil {

    private static NativeMCR mcr() {
        return MWMCR.getNativeMCR();
    }

    /**
     * @return An empty 0x0 array: a struct array with no fields for STRUCT, else the NULL array.
     */
    static NativeArray CreateEmptyArray(MWClassID id) {
        return (id == MWClassID.STRUCT) ? CreateStructArray(new int[] {0, 0}, new String[0]) : new NativeArray();
    }

    static NativeArray CreateStructArray(int[] dims, String[] fieldnames) {
        return new NativeArray(mcr().mxCreateStructArray(dims, fieldnames));
    }

    static NativeArray CreateStructArray(int rows, int columns, String[] fieldnames) {
        return CreateStructArray(new int[] {rows, columns}, fieldnames);
    }

    /**
     * Wraps a native array in the MWArray class of its MATLAB class.
     */
    static MWArray ArrayPtr2MWArray(NativeArray array) {
        switch (array.classID()) {
            case STRUCT:
                return new MWStructArray(array);
            case FUNCTION:
                return new MWFunctionHandle(array);
            default:
                return new MWBuiltinArray(array);
        }
    }

    static Object getObjectAt(NativeArray array, int index, boolean real) {
        return getObjectAt(array, new int[] {mcr().mxGetNumberOfElements(array)}, new int[] {index}, real);
    }

    static Object getObjectAt(NativeArray array, int[] subscripts, boolean real) {
        return getObjectAt(array, mcr().mxGetDimensions(array), subscripts, real);
    }

    private static Object getObjectAt(NativeArray array, int[] dims, int[] subscripts, boolean real) {
        return Array.get(getData(array, real), linearIndex(dims, subscripts) - 1);
    }

    static void setAt(NativeArray array, int index, Object value, boolean real) {
        setAt(array, new int[] {mcr().mxGetNumberOfElements(array)}, new int[] {index}, value, real);
    }

    static void setAt(NativeArray array, int[] subscripts, Object value, boolean real) {
        setAt(array, mcr().mxGetDimensions(array), subscripts, value, real);
    }

    private static void setAt(NativeArray array, int[] dims, int[] subscripts, Object value, boolean real) {
        final Object data = getData(array, real);
        setElement(data, linearIndex(dims, subscripts) - 1, value);
        mcr().mxSetData(array, data);
    }

    /**
     * @return A Java array shaped by the array's dimensions, e.g. double[2][3].
     */
    static Object[] getArray(NativeArray array, boolean real) {
        final Object data = getData(array, real);
        return reshape(data, data.getClass().getComponentType(), mcr().mxGetDimensions(array));
    }

    /**
     * @return The elements as a flat array of their primitive Java type.
     */
    static Object getData(NativeArray array, boolean real) {
        if (!real)
            throw new UnsupportedOperationException("The arrays hold real data only");
        return mcr().mxGetData(array);
    }

    /**
     * Sets the elements from a flat Java array of numbers, chars or booleans.
     */
    static void setData(NativeArray array, Object data, boolean real) {
        final Object values = getData(array, real);
        for (int k = 0; k < Array.getLength(values); k++)
            setElement(values, k, Array.get(data, k));
        mcr().mxSetData(array, values);
    }

    /**
     * @param which 1 for the row indices, 2 for the column indices.
     * @return The 1-based row or column indices of the non-zero elements, in column-major order.
     */
    static int[] getIndexArray(NativeArray array, int which) {
        final Object data = getData(array, true);
        final int rows = mcr().mxGetDimensions(array)[0];
        final int[] indices = new int[Array.getLength(data)];
        int count = 0;
        for (int k = 0; k < indices.length; k++) {
            final Object v = Array.get(data, k);
            final boolean nonZero = (v instanceof Boolean) ? (Boolean) v
                : (v instanceof Character) ? (Character) v != 0 : ((Number) v).doubleValue() != 0;
            if (nonZero)
                indices[count++] = ((which == 1) ? k % rows : k / rows) + 1;
        }
        return Arrays.copyOf(indices, count);
    }

    /**
     * Sets a struct's cell (fields vary fastest) to a native array made from the value.
     */
    static void SetCell(NativeArray struct, int index, Object value) {
        final int[] cell = cellOf(struct, index);
        mcr().mxSetFieldByNumber(struct, cell[0], cell[1], toNative(value));
    }

    /**
     * @return A copy of a struct's cell (fields vary fastest) that the caller owns, or null for an empty field.
     */
    static Object GetCell(NativeArray struct, int index) {
        final int[] cell = cellOf(struct, index);
        final NativePtr value = mcr().mxGetFieldByNumber(struct, cell[0], cell[1]);
        return NativePtr.NULL.equals(value) ? null : ArrayPtr2MWArray(new NativeArray(mcr().mxDuplicateArray(value)));
    }

    /**
     * @return The 0-based element and field number of a struct's cell.
     */
    private static int[] cellOf(NativeArray struct, int index) {
        final int fields = mcr().mxGetNumberOfFields(struct);
        final int cell = linearIndex(new int[] {fields * mcr().mxGetNumberOfElements(struct)}, new int[] {index}) - 1;
        return new int[] {cell / fields, cell % fields};
    }

    /**
     * @param subscripts The field number, then the element's subscripts.
     * @return The struct's cell index.
     */
    static int CalcStructSingleSubscript(NativeArray struct, int[] subscripts) {
        final int[] dims = mcr().mxGetDimensions(struct);
        final int[] cellDims = new int[dims.length + 1];
        cellDims[0] = mcr().mxGetNumberOfFields(struct);
        System.arraycopy(dims, 0, cellDims, 1, dims.length);
        return linearIndex(cellDims, subscripts);
    }

    static int CalcStructSingleSubscript(NativeArray struct, String name, int[] subscripts) {
        final int[] cellSubscripts = new int[subscripts.length + 1];
        cellSubscripts[0] = fieldNumber(struct, name);
        System.arraycopy(subscripts, 0, cellSubscripts, 1, subscripts.length);
        return CalcStructSingleSubscript(struct, cellSubscripts);
    }

    static int CalcStructSingleSubscript(NativeArray struct, String name, int index) {
        return linearIndex(new int[] {mcr().mxGetNumberOfFields(struct), mcr().mxGetNumberOfElements(struct)},
                           new int[] {fieldNumber(struct, name), index});
    }

    private static int fieldNumber(NativeArray struct, String name) {
        final int field = mcr().mxGetFieldNumber(struct, name);
        if (field < 0)
            throw new IllegalArgumentException("Reference to non-existent field '" + name + "'");
        return field + 1;
    }

    /**
     * Converts cells to Java data in an Object array of the given dimensions.
     */
    static Object[] cells2Array(MWArray[] cells, int[] dims) {
        final Object[] values = new Object[cells.length];
        for (int i = 0; i < cells.length; i++)
            values[i] = (cells[i] == null) ? null : cells[i].toArray();
        return reshape(values, Object.class, dims);
    }

    /**
     * @return The 1-based linear index of the subscripts; dimensions past the given ones are 1.
     * @throws IndexOutOfBoundsException If a subscript is out of its dimension's range.
     */
    private static int linearIndex(int[] dims, int[] subscripts) {
        int index = 0;
        int stride = 1;
        for (int i = 0; i < subscripts.length; i++) {
            final int dim = (i < dims.length) ? dims[i] : 1;
            if (subscripts[i] < 1 || subscripts[i] > dim)
                throw new IndexOutOfBoundsException("Index exceeds matrix dimensions: subscripts "
                    + Arrays.toString(subscripts) + ", dimensions " + Arrays.toString(dims));
            index += (subscripts[i] - 1) * stride;
            stride *= dim;
        }
        return index + 1;
    }

    /**
     * @return A Java array of the given element type and dimensions holding the flat,
     *         column-major data.
     */
    private static Object[] reshape(Object data, Class<?> type, int[] dims) {
        final Object[] out = (Object[]) Array.newInstance(type, dims);
        for (int k = 0; k < Array.getLength(data); k++) {
            Object row = out;
            int rest = k;
            for (int i = 0; i < dims.length - 1; i++) {
                row = Array.get(row, rest % dims[i]);
                rest /= dims[i];
            }
            Array.set(row, rest, Array.get(data, k));
        }
        return out;
    }

    /**
     * Sets an element of a primitive array, converting a number to the array's type.
     */
    private static void setElement(Object data, int k, Object value) {
        final Class<?> type = data.getClass().getComponentType();
        if (value instanceof Number) {
            final Number n = (Number) value;
            if (type == double.class) value = n.doubleValue();
            else if (type == float.class) value = n.floatValue();
            else if (type == long.class) value = n.longValue();
            else if (type == int.class) value = n.intValue();
            else if (type == short.class) value = n.shortValue();
            else if (type == byte.class) value = n.byteValue();
        }
        Array.set(data, k, value);
    }

    /**
     * Makes a native array of a value: null (the NULL array), an MWArray (copied), a String, a
     * boxed scalar, or a 1-D or 2-D array of a primitive type.
     * @return The new array, owned by the caller.
     * @throws IllegalArgumentException For a value of another type.
     */
    private static NativePtr toNative(Object value) {
        if (value == null)
            return NativePtr.NULL;
        if (value instanceof MWBuiltinArray)
            return mcr().mxDuplicateArray(((MWBuiltinArray) value).getNativeArray());
        Object data = (value instanceof String) ? ((String) value).toCharArray() : value;
        if (!data.getClass().isArray()) { // A boxed scalar becomes an array of its primitive type.
            data = Array.newInstance(MethodType.methodType(data.getClass()).unwrap().returnType(), 1);
            Array.set(data, 0, value);
        }
        final boolean matrix = data.getClass().getComponentType().isArray();
        final int rows = matrix ? Array.getLength(data) : 1;
        final int columns = !matrix ? Array.getLength(data) : (rows == 0) ? 0 : Array.getLength(Array.get(data, 0));
        final Class<?> type = matrix ? data.getClass().getComponentType().getComponentType()
                                     : data.getClass().getComponentType();
        MWClassID id = null;
        for (MWClassID c : MWClassID.values())
            if (c.type == type)
                id = c;
        if (id == null)
            throw new IllegalArgumentException("Cannot convert a value of type "
                + value.getClass().getName() + " to a MATLAB array");
        if (matrix) {
            final Object rowArrays = data;
            data = Array.newInstance(type, rows * columns);
            for (int i = 0; i < rows; i++)
                for (int j = 0; j < columns; j++)
                    Array.set(data, i + j * rows, Array.get(Array.get(rowArrays, i), j));
        }
        final NativePtr array = mcr().mxCreateNumericArray(new int[] {rows, columns}, id.value);
        mcr().mxSetData(array, data);
        return array;
    }
}
