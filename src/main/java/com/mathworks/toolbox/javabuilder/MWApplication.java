package com.mathworks.toolbox.javabuilder;

import com.mathworks.toolbox.javabuilder.internal.MWMCR;
import com.mathworks.toolbox.javabuilder.internal.PlatformInfo;

import java.io.PrintStream;
import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * This is the application class that initializes the MCR
 * and controls the behavior of the application.
 */
public class MWApplication
{
    /**
     * Initializes the MCR with the given options. This method must be called before any component initializes the MCR.
     * @param options The options for which the MCR must be initialized.
     * @throws RuntimeException If the MCR is already initialized or the initialization fails.
     * @see com.mathworks.toolbox.javabuilder.MWMCROption
     */
    public static void initializeApplication(MWMCROption... options) {
        
        // This check runs before any option is processed, so a second call fails fast and reports
        // the options the MCR is already running with, instead of trying to reinitialize it.
        if(isMCRInitialized()) {
            String text = "MWApplication.initializeApplication should be called before initializing a component.\n"; 
            text += "MCR is already initialized with following options:\n";
            text += "JVM enabled : " + isMCRJVMEnabled(); 
            text += "\nLogfile name : " + "\"" + getMCRLogfileName() +  "\"\n"; 
            // The nodisplay state is reported only on non-Windows platforms.
            if(!PlatformInfo.isWindows())
                text += "nodisplay set : " + isMCRNoDisplaySet() + "\n";
            throw new RuntimeException(text);
        }
        // Each option can expand to several strings, kept in order. For example, logFile("a.log")
        // adds "-logfile" and "a.log". Calling with no options passes an empty array.
        Vector<String> optsStrings = new Vector<String>();
        for( MWMCROption opt: options ) 
            for( String optString: opt.toStringArray() )
                optsStrings.add(optString);
        
        String[] strOptions = optsStrings.toArray(new String[optsStrings.size()]);
        // The native call reports failure only through its boolean result, so false is turned into
        // an exception here.
        if(!MWMCR.getNativeMCR().mclInitializeApplication(strOptions))
            throw new RuntimeException("Application initialization failed.");
    }

    /**
     * Determines if the MCR has been initialized.
     * @return {@code true} if the MCR has been initialized. Otherwise, returns {@code false}.
     */
    public static boolean isMCRInitialized() {
        return MWMCR.getNativeMCR().mclIsMCRInitialized();
    }

    /**
     * Determines if the MCR is running with a JVM or not.
     * @return {@code true} if the application was initialized with a JVM. Otherwise, returns {@code false}.
     *@see com.mathworks.toolbox.javabuilder.MWMCROption
     */
    public static boolean isMCRJVMEnabled() {
        return MWMCR.getNativeMCR().mclIsJVMEnabled();
    }

    /**
     * Determines if the "-nodisplay" option was set.
     * @return {@code true} if the "-nodisplay" option was set. Otherwise, returns {@code false}.
     * @see com.mathworks.toolbox.javabuilder.MWMCROption
     */
    public static boolean isMCRNoDisplaySet() {
         return MWMCR.getNativeMCR().mclIsNoDisplaySet();
    }

    /**
     * Returns the name of the file specified in the "-logfile" MCR option.
     * @return Returns a File Name for the MCR log file.
     * @see com.mathworks.toolbox.javabuilder.MWMCROption
     */
    public static String getMCRLogfileName() {
        return MWMCR.getNativeMCR().mclGetLogFileName();
    }

    /**
     * Sets the default stream which all output from apps running on the MCR will be redirected to. If not set, System.out and System.err are used.
     * @param out The default print stream.
     */
    public static void setDefaultPrintStream(PrintStream out) {
        // The same stream receives both output and error text.
        setDefaultPrintStreams(out, out);
    }

    /**
     * Volatile so that streams set on one thread are seen by other threads reading the getters.
     * The default looks up System.out on every call, so a later System.setOut still takes effect.
     */
    private static volatile Callable<PrintStream> defaultOutStream = new Callable<PrintStream>() {
        @Override
        public PrintStream call() {
            return System.out;
        }
    };

    private static volatile Callable<PrintStream> defaultErrStream = new Callable<PrintStream>() {
        @Override
        public PrintStream call() {
            return System.err;
        }
    };

    /**
     * Sets the default standard output and standard error stream that generated output is redirected to. If not set, System.out and System.err are used.
     * @param out The output print stream.
     * @param err The error print stream.
     */
    public static void setDefaultPrintStreams(final PrintStream out, final PrintStream err) {
        // Fixed streams are wrapped as Callables that always return the same instance, so both
        // setters share the Callable-based path.
        setDefaultPrintStreams(new Callable<PrintStream>() {
            @Override
            public PrintStream call() throws Exception {
                return out;
            }
        }, new Callable<PrintStream>() {
            @Override
            public PrintStream call() throws Exception {
                return err;
            }
        });
    }

    /**
     * Sets the default standard output and standard error stream that generated output is redirected to. If not set, System.out and System.err are used.
     * @param defaultOut The output print stream.
     * @param defaultErr The error print stream.
     */
    public static void setDefaultPrintStreams(Callable<PrintStream> defaultOut, Callable<PrintStream> defaultErr) {
        // The Java-side defaults are stored first, then handed to the native layer. Component
        // options read these fields when they are constructed, so options created earlier keep the
        // old streams.
        defaultOutStream = defaultOut;
        defaultErrStream = defaultErr;
        MWMCR.getNativeMCR().mclSetDefaultPrintHandlers(defaultOut, defaultErr);
    }

    /**
     * Returns a print stream which writes to the default print stream. This is by default {@code System.out}.
     * The stream might have been changed using {@link #setDefaultPrintStream} or {@link #setDefaultPrintStreams} 
     * @return The default print stream or {@code System.out}.
     */
    public static Callable<PrintStream> getDefaultOutputStream() { return defaultOutStream; }

    /**
     * Returns a print stream which writes to the default error stream. This is by default {@code System.err}.
     * The stream might have been changed using {@link #setDefaultPrintStreams}. 
     * @return The default error stream or {@code System.err}.
     */
    public static Callable<PrintStream> getDefaultErrorStream() { return defaultErrStream; }
}
