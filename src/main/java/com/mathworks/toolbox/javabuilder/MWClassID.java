package com.mathworks.toolbox.javabuilder;

/**
 * The MATLAB class of an array, numbered as MATLAB's mxClassID.
 */
public enum MWClassID {
    UNKNOWN(0, "unknown", null),
    STRUCT(2, "struct", null),
    LOGICAL(3, "logical", boolean.class),
    CHAR(4, "char", char.class),
    DOUBLE(6, "double", double.class),
    SINGLE(7, "single", float.class),
    INT8(8, "int8", byte.class),
    INT16(10, "int16", short.class),
    INT32(12, "int32", int.class),
    INT64(14, "int64", long.class),
    FUNCTION(16, "function_handle", null);

    /** The mxClassID number. */
    final int value;
    /** The primitive Java type of the elements, or null for a class without such elements. */
    final Class<?> type;
    private final String fName;

    MWClassID(int value, String name, Class<?> type) {
        this.value = value;
        this.type = type;
        fName = name;
    }

    /**
     * Returns the class with the given mxClassID number.
     * @param value The mxClassID number.
     * @return The class, or UNKNOWN for a number of no class listed here.
     */
    public static MWClassID valueOf(int value) {
        for (MWClassID id : values())
            if (id.value == value)
                return id;
        return UNKNOWN;
    }

    /**
     * @return The MATLAB name of the class, such as "double".
     */
    @Override
    public String toString() {
        return fName;
    }
}
