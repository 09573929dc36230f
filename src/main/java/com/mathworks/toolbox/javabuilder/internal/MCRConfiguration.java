package com.mathworks.toolbox.javabuilder.internal;

import java.io.File;

public class MCRConfiguration {
    
    private static final String SLASH = System.getProperty("file.separator");
    
    /** 
     * Local implementation of IsInstalledMCR.
     */
    private static class IsInstalledMCR {
        /**
         * For /opt/m/runtime/glnxa64 the directory checked is /opt/m/toolbox/compiler/mcr/matlab.
         * Its presence makes the result false.
         */
        private static boolean get() {
            String path = getProxyLibraryDir();
            
            /*
             * At this point, path should be something like
             * foo/runtime/plat or
             * foo/bin/plat
             * 
             * We need the "foo" part.
             */
            path = new File(path).getParentFile().getParentFile().getAbsolutePath();
            // foo
            File matlab = new File(path + SLASH +
                                 "toolbox" + SLASH +
                                 "compiler" + SLASH +
                                 "mcr"     + SLASH +
                                 "matlab");
            if(matlab.exists()) {
                // foo/toolbox/compiler/mcr/matlab exists
                return false;
            } else {
                return true;
            }
        }
        /**
         * Holder class: computed once, on first call, under the JVM's class-initialization
         * locking.
         */
        static final boolean VALUE;
        static { VALUE = get(); }
    }
    public static boolean isInstalledMCR() {
        return IsInstalledMCR.VALUE;
    }

    /** 
     * The native module directory: the architecture directory under
     * <em>bin</em> in the MCR root.
     */
    private static class ModuleDir {
        static final File VALUE = new File(new File(getMCRRoot(), "bin"), PlatformInfo.getArch()); 
    }
    public static File getModuleDir() {
        return ModuleDir.VALUE;
    }

    
    // Local implementation of GetMcrRoot.
    private static class MCRRoot {
        private static File get() {
            String path = getProxyLibraryDir();
            
            // At this point, path should be something like /foo/runtime/plat 
            // We need the /foo part.
            int runtime = path.lastIndexOf(SLASH + "runtime" + SLASH);
            // The later of the two markers wins. One of them must appear with a separator on each
            // side: /opt/m/runtime/glnxa64 gives /opt/m.
            int bin = path.lastIndexOf(SLASH + "bin" + SLASH);
            
            // Install may use either the runtime or the bin layout
            runtime = Math.max(runtime, bin);
            
            return new File(path.substring(0,runtime));
        }
        static final File VALUE = get();
    }
    public static File getMCRRoot() {
        return MCRRoot.VALUE;
    }

    private static class ToolboxPrefix {
        static final File VALUE = isInstalledMCR() ?  new File(getMCRRoot(), "toolbox") : 
        	new File(new File(new File(getMCRRoot(), "toolbox"), "compiler"), "mcr");
    }
    public static File getToolboxPrefix() { 
        return ToolboxPrefix.VALUE;
    }
    
    private static class ToolboxMATLABDir {
        static final File VALUE = new File(getToolboxPrefix(), "matlab");
    }
    public static File getToolboxMATLABDir() {
        return ToolboxMATLABDir.VALUE;
    }
    
    private static class ToolboxDeployDir {
        static final File VALUE = new File(getToolboxPrefix(), "compiler");
    }
    public static File getToolboxDeployDir() {
        return ToolboxDeployDir.VALUE;
    }  
    
    /**
     * Local implementation of GetProxyLibraryDir().
     */
    private static class ProxyLibraryDir {
        private static String get() {
        	String libName = getProxyLibraryName();
            String env;
            // Any platform that is neither Windows nor Mac uses LD_LIBRARY_PATH.
            if (PlatformInfo.isWindows()) {
                env = "PATH";
            } else if (PlatformInfo.isMacintosh()) {
                env = "DYLD_LIBRARY_PATH";
            } else /* PlatformInfo.isLinux() */ {
                env = "LD_LIBRARY_PATH";
            }

            final String dirs = System.getenv(env);
            if (null != dirs) {
                // Entries are searched in order, and the first directory holding the library wins.
                // An unset variable falls through to the error.
                for (final String path : dirs.split(File.pathSeparator)) {
                    final File lib = new File(new File(path), libName);
                    if (lib.exists()) {
                        return path;
                    }
                }
            }

            // Thrown during initialization of this holder, so every value derived from the proxy
            // directory fails with it.
            throw new UnsatisfiedLinkError("Failed to find the library " +
                    libName + ", required by MATLAB Builder JA, on " +
                    "java.library.path\n");
        }
        static final String VALUE = get();
    }
    public static String getProxyLibraryDir() {
        return ProxyLibraryDir.VALUE;
    }
    
    /**
     * Implementation of GetProxyLibraryName(), used by getProxyLibraryDir().
     */
    private static class ProxyLibraryName {
        private static String get() {
        	int[] vers = MWMCRVersion.getMCRVersionNums();
        	String maj = Integer.toString(vers[0]);
        	String min = Integer.toString(vers[1]);
        	
        	// With version 7.11 these give mclmcrrt711.dll, libmwmclmcrrt.7.11.dylib and
        	// libmwmclmcrrt.so.7.11.
        	if(PlatformInfo.isWindows()) return "mclmcrrt"+maj+min+".dll";
        	else if(PlatformInfo.isMacintosh()) return "libmwmclmcrrt."+maj+"."+min+".dylib";
        	else return "libmwmclmcrrt.so."+maj+"."+min; // PlatformInfo.isLinux()
        }
        static final String VALUE = get();
    }
    public static String getProxyLibraryName() {
        return ProxyLibraryName.VALUE;
    }
    
    /**
     * Returns whether to use the system library loading to load the modules,
     * as set by the mathworks.LibraryLoadMethod property.
     * @return <code>true</code> if the property is "system", or if it is unset
     *         and the platform is Windows; <code>false</code> otherwise.
     */
    public static boolean useSystemLoadLibrary() {
        final String lmethod = System.getProperty("mathworks.LibraryLoadMethod");
        if (null == lmethod) {
            return PlatformInfo.isWindows();
        }
        // Compared case-insensitively. Any other value gives false, even on Windows.
        return ("system".equals(lmethod.toLowerCase()));
    }
}
