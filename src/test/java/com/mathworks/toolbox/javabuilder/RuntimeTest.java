/*
 * Checks that the runtime is located from LD_LIBRARY_PATH and its natives bound, both in this JVM
 * and in child JVMs that run this class's main. Each child's printed output is compared as one
 * string. The shutdown tests check that a scheduled task runs once, either when its returned
 * Runnable is run or at JVM exit. They also check that the registry does not keep the task's owner
 * reachable.
 */
package com.mathworks.toolbox.javabuilder;

import static org.junit.Assert.*;

import com.mathworks.toolbox.javabuilder.internal.MCRConfiguration;
import com.mathworks.toolbox.javabuilder.internal.MWMCR;
import com.mathworks.toolbox.javabuilder.internal.NativePtr;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import org.junit.Test;

/** Job 1, locating and loading the runtime, and job 6, the shutdown tasks. */
public class RuntimeTest {

    /** The child JVMs' part: args[0] names what to do. */
    public static void main(String[] args) {
        try {
            // The parent expects "class 0" here, the class ID the natives report for a null
            // pointer.
            if (args[0].equals("load")) {
                System.out.println("class " + MWMCR.getNativeMCR().mxGetClassID(NativePtr.NULL));
            } else { // shutdown
                // This task is never run directly; the expected output shows it running at exit,
                // after "exiting true".
                final Runnable pending = MWMCR.scheduleShutdownTask(() -> System.out.println("pending task ran"));
                final Runnable now = MWMCR.scheduleShutdownTask(() -> System.out.println("task run now"));
                now.run();
                // The second run must print nothing: the expected output has "task run now" only
                // once.
                now.run();
                System.out.println("exiting " + (pending != null));
            }
        } catch (Throwable e) {
            // Errors are printed rather than thrown so that the parent can match them, such as the
            // UnsatisfiedLinkError.
            System.out.println(e);
        }
    }

    @Test
    public void runtimeIsFoundAndItsNativesBound() {
        // The test takes the variable as one directory, the proxy library dir. The root is two
        // levels up, so for /r/a/b the root is /r and the module dir is /r/bin/glnxa64.
        File runtimeDir = new File(System.getenv("LD_LIBRARY_PATH"));
        assertEquals(runtimeDir.getPath(), MCRConfiguration.getProxyLibraryDir());
        assertEquals(runtimeDir.getParentFile().getParentFile(), MCRConfiguration.getMCRRoot());
        assertEquals(new File(MCRConfiguration.getMCRRoot(), "bin/glnxa64"), MCRConfiguration.getModuleDir());
        assertSame(MWMCR.getNativeMCR(), MWMCR.getNativeMCR());
        assertEquals(0, MWMCR.getNativeMCR().mxGetClassID(NativePtr.NULL));
    }

    @Test
    public void systemLoadLibraryBindsTheNativesToo() throws Exception {
        // The system property switches the library load method; the natives must still answer
        // "class 0".
        String out = ChildJvm.run(Collections.<String, String>emptyMap(),
                                  "-Dmathworks.LibraryLoadMethod=system", RuntimeTest.class.getName(), "load");
        assertEquals("class 0", out.trim());
    }

    @Test
    public void withoutTheLibraryPathLoadingFails() throws Exception {
        // The child gets LD_LIBRARY_PATH mapped to null, and loading must fail with the message
        // checked below.
        String out = ChildJvm.run(Collections.<String, String>singletonMap("LD_LIBRARY_PATH", null),
                                  RuntimeTest.class.getName(), "load");
        assertTrue(out, out.startsWith("java.lang.UnsatisfiedLinkError: Failed to find the library libmwmclmcrrt.so.7.11"));
    }

    @Test
    public void shutdownTasksRunOnceAtExitOrWhenRunNow() throws Exception {
        String out = ChildJvm.run(Collections.<String, String>emptyMap(), RuntimeTest.class.getName(), "shutdown");
        assertEquals("task run now\nexiting true\npending task ran", out.trim());
    }

    @Test
    public void theShutdownRegistryDoesNotKeepOwnersAlive() throws Exception {
        Object owner = new Object() {
            // The task captures this anonymous owner, so if the registry held the task strongly,
            // the owner could never be collected.
            final Runnable dispose = MWMCR.scheduleShutdownTask(() -> System.out.println(this));
        };
        WeakReference<Object> ref = new WeakReference<Object>(owner);
        owner = null;
        // Up to 50 collection rounds, 20 ms apart, give the owner about a second to be cleared.
        for (int i = 0; i < 50 && ref.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(ref.get());
    }
}
