package com.mathworks.toolbox.javabuilder.internal;

/**
 * Utility class that provides the MCR major and minor version numbers.
 */
class MWMCRVersion {
    /**
     * Returns the MCR major and minor version numbers.
     * @return the MCR major and minor version numbers in an <code>int[]
     * </code> of length 2. 
     */
    public static int[] getMCRVersionNums() {
        // These feed the proxy library name, for example mclmcrrt711.dll on Windows.
        return new int[] { 7, 11 };
    }
}
