package com.mathworks.toolbox.javabuilder.internal;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilities for loading dynamic libraries and binding native methods.
 * 
 * Native methods are bound using direct function pointers rather than
 * function names.
 */
public final class DynamicLibraryUtils {
    
    private DynamicLibraryUtils() {
        // Static only
    }

    static { // Dynamically load the dynamic loader.
        // Runs at class initialization, so the natives below are loaded before first use. Finding
        // the module directory requires the proxy library to be found, or this fails.
        System.load(new File(MCRConfiguration.getModuleDir(),
                             System.mapLibraryName("nativedl")).toString());
    }

    /**
     * Handle for a dynamic library. Will invoke OnUnload function if present.
     * 
     */
    public static class LibraryHandle {

        private final long handle;
        private final boolean hasUnloadHandler;
        private final long onUnloadFcnPtr;

        LibraryHandle(long l) {
            handle = l;
            hasUnloadHandler = false;
            onUnloadFcnPtr = 0;
        }

        LibraryHandle(long l, long fcnPtr) {
            handle = l;
            hasUnloadHandler = true;
            onUnloadFcnPtr = fcnPtr;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            LibraryHandle that = (LibraryHandle) o;

            // Equality and hash use only the native handle; the unload pointer plays no part.
            return handle == that.handle;
        }

        @Override
        public int hashCode() {
            // Folds the high and low 32 bits of the handle into one int.
            return (int) (handle ^ (handle >>> 32));
        }

        public void close() {
            // The unload handler lives inside the library, so it must run before dlclose.
            if (hasUnloadHandler) {
                callOnUnloadHandler(onUnloadFcnPtr);
            }
            dlclose(handle);
        }
    }

    /**
     * Load the dynamic library located at lib and bind all the native methods
     * declared in type. This functions matches the overloading semantics of
     * javac and performs symbol mangling as per JNI specification.
     * 
     * This function performs its main operations in the following order: 1)
     * Load the mwfl library if it is in the same directory as lib. 2) Lazy
     * load the dynamic library residing at lib. 3) Compute the appropriate
     * mangled native method names 4) Bind the generated native method names
     * into the JVM. 5) If a JNI_OnLoad handler is present, call it. 6) Return
     * an object that upon calling close(), causes the library to be unloaded
     * and JNI_OnUnload to be called.
     * 
     * @param lib
     *            Path to the library to load
     * @param type
     *            Class that contains the native methods
     * @return Handle to the loaded library
     */
    public static LibraryHandle loadLibraryAndBindNativeMethods(File lib,
                                                                Class<?> type) {    
        // Open the mwfl library if it exists
        final File mwflOpenSource = new File(lib.getParent(),
                                             System.mapLibraryName("mwfl"));
        // The plain name is tried first, then the lib-prefixed one; the first that exists is used.
        final File libmwflOpenSource = new File(lib.getParent(),
                                                System.mapLibraryName("libmwfl"));
        final File mwfl;

        if (mwflOpenSource.exists()) {
            mwfl = mwflOpenSource;
        } else if (libmwflOpenSource.exists()) {
            mwfl = libmwflOpenSource;
        } else {
            mwfl = null;
        }

        // Open mwfl, if it isn't null
        final long mwflHandle = (null == mwfl) ? 0
                : dlopen(mwfl.toString(), true);

        // mwfl, when present, is opened before lib. The outer finally releases its handle on every
        // exit, success included. keep becomes true only when a handle is about to be returned;
        // until then any throw closes lib.
        boolean keep = false;
        try {

// Open the user specified library
            final long libHandle = dlopen(lib.toString(), true);

            try {
                // Determine all the functions that are of native type and
                // which of their names are overloaded
                final Set<String> hasExistingNames = new HashSet<String>();

                final Set<String> overloadedNames = new HashSet<String>();

                final List<Method> methods = new ArrayList<Method>();

                // Only methods declared on type are scanned, so inherited natives are not bound.
                for (Method m : type.getDeclaredMethods()) {
                    if ((m.getModifiers() & Modifier.NATIVE) == Modifier.NATIVE) {
                        methods.add(m);
                        // A name seen a second time is marked overloaded. Symbols are built after
                        // this loop, so every method of that name, the first included, gets the
                        // long form.
                        if (hasExistingNames.contains(m.getName())) {
                            overloadedNames.add(m.getName());
                        } else {
                            hasExistingNames.add(m.getName());
                        }
                    }
                }

                final int numNatives = methods.size();

                // names, signs and fcnPtr are parallel arrays indexed by curPos.
                final String names[] = new String[numNatives];

                final String signs[] = new String[numNatives];

                final long fcnPtr[] = new long[numNatives];

                // Create the native method names in the form the JVM is
                // expecting and determine the appropriate addresses
                int curPos = 0;
                for (Method m : methods) {
                    names[curPos] = m.getName();
                    signs[curPos] = getMethodSignature(m);
                    final boolean isStatic = ((m.getModifiers() & Modifier.STATIC) == Modifier.STATIC);

                    final String prefix = nativeMethodPrefix(signs[curPos],
                                                             isStatic);
                    final String suffix = nativeMethodSuffix(signs[curPos],
                                                             isStatic);

                    final String sym = prefix
                            + getNativeSymbolName(m, overloadedNames) + suffix;
                    // If dlsym throws here, nothing is bound and the finally closes lib.
                    fcnPtr[curPos] = dlsym(libHandle, sym);
                    curPos++;
                }

                // Bind them in
                bindNativeMethods(type, names, signs, fcnPtr);

                // Handler names are not mangled: for com.a.B the symbol is JNI_com_a_B_OnLoad. The
                // handler's return value is ignored.
                try {
                    // Call the on load function if it exists
                    final long onLoadFcnPtr = dlsym(libHandle, "JNI_"
                            + type.getName().replace(".", "_") + "_OnLoad");
                    callOnLoadHandler(onLoadFcnPtr);
                } catch (UnsatisfiedLinkError e) {
                    // JNI_OnLoad not defined. Not all libraries will require
                    // one. swallow the exception
                }

                // Get the onunload pointer if it exists and store it in the
                // lib handle
                try {
                    final long onUnloadFcnPtr = dlsym(libHandle, "JNI_"
                            + type.getName().replace(".", "_") + "_OnUnload");
                    final LibraryHandle retval = new LibraryHandle(libHandle,
                                                                   onUnloadFcnPtr);
                    // Set before returning so the finally leaves open the library that the handle
                    // now owns.
                    keep = true;
                    return retval;
                } catch (UnsatisfiedLinkError e) {
                    // JNI_OnUnload not defined.
                    keep = true;
                    return new LibraryHandle(libHandle);
                }
            } finally {
                // If something failed then close the lib.
                if (!keep) {
                    dlclose(libHandle);
                }
            }
        } finally {
            // Close mwfl if it was opened
            if (null != mwfl) {
                dlclose(mwflHandle);
            }
        }
    }

    /**
     * Return symbol name for a JNI native method.
     * 
     * @param m
     *            Java method name to mangle
     * @param overloadedNames
     *            if name is overloaded, then the argument types are included in
     *            the mangled name
     * @return Mangled name for the native symbol that will be invoked
     */
    private static String getNativeSymbolName(Method m,
                                              Set<String> overloadedNames) {
        // Example: overloaded bar(int, String) in com.x.Foo gives
        // Java_com_x_Foo_bar__ILjava_lang_String_2; without overloading it is Java_com_x_Foo_bar.
        final StringBuilder out = new StringBuilder("Java_");
        out.append(mangle(m.getDeclaringClass().getName().replace(".", "/")));
        out.append('_');
        out.append(mangle(m.getName()));

        if (overloadedNames.contains(m.getName())) {
            out.append("__");
            out.append(mangle(getArgumentSignature(m.getParameterTypes())));
        }

        return out.toString();
    }

    /**
     * Mangles a string as per the JNI specification: _ becomes _1, ; becomes
     * _2, [ becomes _3 and / becomes _. Non-ASCII characters are replaced
     * with _0 followed by their four digit hex code.
     * 
     * @param in
     *            String of java identifiers
     * @return JNI compliant Identifiers
     */
    private static String mangle(String in) {
        // Order matters. "_" must be escaped before "/" turns into "_", or the new underscores
        // would be escaped again. For example, a_b/c becomes a_1b_c.
        String tmp = in.replace("_", "_1");
        tmp = tmp.replace(";", "_2");
        tmp = tmp.replace("[", "_3");
        tmp = tmp.replace("/", "_");

        // Works per UTF-16 char with lower-case hex. For example, é becomes _000e9, and a
        // supplementary character becomes two such escapes.
        final Matcher matcher = Pattern.compile("[^\\p{ASCII}]").matcher(tmp);
        final StringBuilder out = new StringBuilder();
        int curPos = 0;
        while (matcher.find()) {
            // append the characters up to that point.
            out.append(tmp.substring(curPos, matcher.toMatchResult().start()));
            // Found a char that is disallowed
            out.append(String.format("_0%04x", (int) tmp.charAt(matcher
                    .toMatchResult().start())));
            // Advance the position.
            curPos = matcher.toMatchResult().start() + 1;
        }

        out.append(tmp.substring(curPos));

        return out.toString();
    }
    
    /**
     * Get the signature for a list of argument classes
     * 
     * @param classes
     *            ordered list of classes for arguments of a method
     * 
     * @return String of classes concatenated with JNI signature
     */
    private static String getArgumentSignature(Class<?>... classes) {
        final StringBuilder b = new StringBuilder();
        for (Class<?> clazz : classes) {
            b.append(getTypeSignature(clazz, false));
        }
        return b.toString();
    }

    /**
     * Get signature for a given class
     * 
     * @param clazz
     *            class to get the signature for
     * @return JNI signature for class
     */
    private static String getTypeSignature(Class<?> clazz, boolean isReturn) {
        // Void gives an empty string inside an argument list and V as a return type. Null is
        // treated as void.
        if (null == clazz || Void.TYPE.equals(clazz)) {
            return isReturn ? "V" : "";
        }
        // Uses the array class name and drops its leading "[": int gives I, String gives
        // Ljava/lang/String;, and int[] gives [I.
        final Class<?> arrayType = Array.newInstance(clazz, 0).getClass();
        return arrayType.getName().substring(1).replace(".", "/");
    }

    /**
     * Get signature for a given method
     * 
     * @param method
     *            to get signature string for
     * @return JNI signature string for method argument and return types
     */
    private static String getMethodSignature(Method method) {
        // Example: void f(int[], long) gives ([IJ)V.
        return "("
                + getArgumentSignature(method.getParameterTypes())
                + ")"
                + getTypeSignature(method.getReturnType(), true);
    }

    /**
     * Map to POSIX dlopen
     * 
     * @param path
     *            to lib
     * @param lazy
     *            do lazy evaluation of symbols
     * @return long as dl handle
     */
    private static native long dlopen(String path, boolean lazy);

    /**
     * Map to POSIX dlsym
     * 
     * @param handle
     *            handle for open lib
     * @param symbol
     *            name of symbol to resolve address for
     * @return long pointer to symbol
     */
    private static native long dlsym(long handle, String symbol);

    /**
     * Map to POSIX dlclose
     * 
     * @param handle
     *            handle for open lib
     */
    private static native void dlclose(long handle);

    /**
     * Perform equivalent mapping to registerNatives that uses function pointers
     * instead of functions names
     * 
     * @param type
     *            class on which registering needs to take place
     * @param names
     *            Name of the native methods
     * @param signs
     *            Signature of the methods (use getMethodSignature)
     * @param addr
     *            Address for the respective method names
     */
    private static native void bindNativeMethods(Class<?> type,
                                                 String[] names,
                                                 String[] signs,
                                                 long[] addr);

    /**
     * Call the OnLoadHandler using a function pointer as per JNI specification
     * 
     * @param jniOnLoad
     *            function pointer for the on load handler
     * @return version structure info for the library
     */
    private static native int callOnLoadHandler(long jniOnLoad);

    /**
     * Call the OnUnloadHandler using a function pointer as per JNI
     * specification
     * 
     * @param jniOnUnload
     *            function pointer for the on unload handler
     */
    private static native void callOnUnloadHandler(long jniOnUnload);

    /**
     * Get the function pointer prefix used by a JVM instance for a given
     * method.
     * 
     * @param sig
     *            Signature of the method of interest
     * @param isStatic
     *            If the method of interest is static (static methods have an
     *            implicit jclass argument to the native invocation.)
     * @return The function pointer prefix
     */
    private static native String nativeMethodPrefix(String sig,
                                                    boolean isStatic);

    /**
     * Get the function pointer suffix used by a JVM instance for a given
     * method.
     * 
     * @param sig
     *            Signature of the method of interest
     * @param isStatic
     *            If the method of interest is static (static methods have an
     *            implicit jclass argument to the native invocation.)
     * @return The function pointer suffix
     */
    private static native String nativeMethodSuffix(String sig,
                                                    boolean isStatic);
}
