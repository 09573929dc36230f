/*
 * Tests that building a component starts the shared application runtime, and that an MCR instance
 * with two users keeps running until both have disposed of it. The second test checks option
 * defaults, the constructor that sets every option, and the copy constructor. The tests run in
 * name order because the first one asserts that the application is not yet initialized, and the
 * component it builds changes that.
 */
package com.mathworks.toolbox.javabuilder;

import static org.junit.Assert.*;

import com.mathworks.toolbox.javabuilder.internal.MWComponentInstance;
import com.mathworks.toolbox.javabuilder.internal.MWMCR;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 4, component options, and job 5, component instances. The first test finds the application uninitialized. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ComponentTest {

    /** A compiled component, as the compiler makes one. */
    static class Component extends MWComponentInstance<Component> {
        Component(MWComponentOptions options) {
            super(MWMCR.newInstance(options));
        }

        /**
         * Exposes the inherited instance so that a second component can be built on the same MCR.
         */
        MWMCR mcr() {
            return fMCR;
        }
    }

    @Test
    public void aComponentInitializesTheApplicationAndReleasesItsInstanceOnce() {
        assertFalse(MWApplication.isMCRInitialized());
        Component first = new Component(new MWComponentOptions());
        assertTrue(MWApplication.isMCRInitialized());
        try {
            // Once a component has started the runtime, a second application start must throw;
            // only a substring of the message is checked.
            MWApplication.initializeApplication(MWMCROption.NOJVM);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("MCR is already initialized"));
        }
        first.waitForFigures();

        // Building on first's MCR gives the instance a second user.
        Component second = new Component(new MWComponentOptions(first.mcr()));
        first.dispose();
        // A repeated dispose must not release the instance a second time, so second can still use
        // it on the next line.
        first.dispose();
        second.waitForFigures(); // The instance still has its second user.
        second.dispose();
        try {
            // With its last user gone, the instance refuses use with an IllegalStateException.
            second.waitForFigures();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("The MCR instance is not running", e.getMessage());
        }
    }

    @Test
    public void optionsTakeDefaultsSortByTypeAndShareTheirContext() throws Exception {
        MWComponentOptions defaults = new MWComponentOptions();
        assertNull(defaults.getCtfSource());
        assertSame(MWCtfExtractLocation.EXTRACT_TO_CACHE, defaults.getExtractLocation());
        assertNull(defaults.getExecutionContext());
        // The getter returns an object whose call() yields the stream, as used below, so here that
        // object itself is compared with the application default.
        assertSame(MWApplication.getDefaultOutputStream(), defaults.getPrintStream());
        assertSame(MWApplication.getDefaultErrorStream(), defaults.getErrorStream());

        PrintStream out = new PrintStream(new ByteArrayOutputStream());
        PrintStream err = new PrintStream(new ByteArrayOutputStream());
        MWCtfSource source = new MWCtfSource() { };
        MWMCR mcr = MWMCR.newInstance(defaults);
        // No getter here reads back the string argument.
        MWComponentOptions options = new MWComponentOptions(out, "ignored", source, err, mcr);
        assertSame(out, options.getPrintStream().call());
        assertSame(err, options.getErrorStream().call());
        assertSame(source, options.getCtfSource());
        assertSame(mcr, options.getExecutionContext());

        MWComponentOptions copy = new MWComponentOptions(options);
        assertSame(mcr, copy.getExecutionContext());
        assertSame(out, copy.getPrintStream().call());
        // Two disposals end the instance: the test's own and the one made through the copy's
        // context, which is the same object.
        mcr.dispose();
        mcr.waitForFigures(); // The copy's use keeps the instance running.
        copy.getExecutionContext().dispose();
        try {
            mcr.waitForFigures();
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
