package com.mathworks.toolbox.javabuilder.internal;

/**
 * The platform the MCR runs on, named as MATLAB names it.
 */
public class PlatformInfo {
    private static final String OS = System.getProperty("os.name");
    private static final boolean IS_64_BIT = System.getProperty("os.arch").contains("64");

    public static boolean isWindows() {
        return OS.startsWith("Windows");
    }

    public static boolean isMacintosh() {
        return OS.startsWith("Mac");
    }

    /**
     * @return MATLAB's name of the architecture: win64, win32, maci64, glnxa64 or glnx86.
     */
    public static String getArch() {
        if (isWindows())
            return IS_64_BIT ? "win64" : "win32";
        if (isMacintosh())
            return "maci64";
        return IS_64_BIT ? "glnxa64" : "glnx86";
    }
}
