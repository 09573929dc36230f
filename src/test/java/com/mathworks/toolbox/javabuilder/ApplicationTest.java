/*
 * Tests, against the runtime, how the application is initialized and how default print streams
 * reach new component options. One test makes initialization fail with an unknown option, then
 * initializes with real options and checks that a second attempt is refused. Another runs main in
 * a child JVM so that the MW_LOGFILE variable can be seen to override the log file option. The
 * last checks that defaults set on MWApplication become the streams of new MWComponentOptions.
 */
package com.mathworks.toolbox.javabuilder;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.concurrent.Callable;
import org.junit.Test;

/** Job 2, initializing the application, and job 3, the default print streams. */
public class ApplicationTest {

    /** The child JVM's part: initializes with a log file option and prints the runtime's log file. */
    public static void main(String[] args) {
        MWApplication.initializeApplication(MWMCROption.logFile("option.log"));
        System.out.println(MWApplication.getMCRLogfileName());
    }

    @Test
    public void initializationIsRefusedOrReportedAndHappensOnce() {
        // An anonymous option yielding a flag the runtime does not know, so that initialization
        // fails.
        MWMCROption bogus = new MWMCROption() {
            public String[] toStringArray() {
                return new String[] {"-bogus"};
            }
        };
        try {
            MWApplication.initializeApplication(MWMCROption.NOJVM, bogus);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Application initialization failed.", e.getMessage());
        }
        // The failed attempt leaves the application uninitialized, and the JVM still reports as
        // enabled although NOJVM was passed.
        assertFalse(MWApplication.isMCRInitialized());
        assertTrue(MWApplication.isMCRJVMEnabled());

        MWApplication.initializeApplication(MWMCROption.NOJVM, MWMCROption.NODISPLAY, MWMCROption.logFile("app.log"));
        assertTrue(MWApplication.isMCRInitialized());
        assertFalse(MWApplication.isMCRJVMEnabled());
        assertTrue(MWApplication.isMCRNoDisplaySet());
        assertEquals("app.log", MWApplication.getMCRLogfileName());
        // A second initialization throws, and its message lists the settings already in force.
        try {
            MWApplication.initializeApplication();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(
                "JVM enabled : false\nLogfile name : \"app.log\"\nnodisplay set : true\n"));
        }
    }

    @Test
    public void theLogFileVariableWinsOverTheOption() throws Exception {
        // Runs in its own JVM because this JVM's application may already be initialized.
        String out = ChildJvm.run(Collections.singletonMap("MW_LOGFILE", "variable.log"), ApplicationTest.class.getName());
        assertEquals("variable.log", out.trim());
    }

    @Test
    public void defaultPrintStreamsAreTheDefaultsOfNewOptions() throws Exception {
        PrintStream out = new PrintStream(new ByteArrayOutputStream());
        PrintStream err = new PrintStream(new ByteArrayOutputStream());
        MWApplication.setDefaultPrintStreams(out, err);
        assertSame(out, MWApplication.getDefaultOutputStream().call());
        assertSame(err, MWApplication.getDefaultErrorStream().call());
        assertSame(out, new MWComponentOptions().getPrintStream().call());
        assertSame(err, new MWComponentOptions().getErrorStream().call());

        // Given a single stream, error output takes it as well.
        MWApplication.setDefaultPrintStream(out);
        assertSame(out, MWApplication.getDefaultErrorStream().call());

        // A Callable is kept as given rather than called, so new options hold the same object.
        Callable<PrintStream> lazy = () -> err;
        MWApplication.setDefaultPrintStreams(lazy, lazy);
        assertSame(lazy, new MWComponentOptions().getPrintStream());
    }
}
