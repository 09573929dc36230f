package com.mathworks.toolbox.javabuilder;

import com.mathworks.toolbox.javabuilder.internal.MWMCR;

import java.io.PrintStream;
import java.util.concurrent.Callable;

/**
 * Provides options for component construction.
 * By default, the component options have the following values
 *
 * Setting            | Default Value
 * -------------------|------------------------
 * Ctf Source         |           {@code null}
 * Extraction Type.   |       EXTRACT_TO_CACHE
 * Print Stream       |  {@link MWApplication#getDefaultOutputStream}
 * Error Stream       |  {@link MWApplication#getDefaultErrorStream}
 * Execution Context  |           {@code null}
 */
public class MWComponentOptions {
    /**
     * These initializers give the defaults listed in the class comment.
     */
    private MWCtfExtractLocation extractLocation = MWCtfExtractLocation.EXTRACT_TO_CACHE;
    private MWCtfSource ctfSource = null;
    private MWMCR executionContext = null;
    
    /**
     * Set only by setPrintStream(PrintStream). This decides whether the next unnamed PrintStream
     * goes to output or to error.
     */
    private boolean printStreamSpecified = false;        
    /**
     * The application defaults are read once, when the options are constructed. A later
     * MWApplication.setDefaultPrintStreams call does not change existing options.
     */
    private Callable<PrintStream> printStream = MWApplication.getDefaultOutputStream();
    private Callable<PrintStream> errorStream = MWApplication.getDefaultErrorStream();

    // Returns true if the option passed as argument is of a supported type
	private boolean setUnnamedOption(Object o) {
        // An argument of an unsupported type, including null, matches no branch and returns false.
        // The varargs constructor ignores that result.
        if(o instanceof MWCtfExtractLocation) 
            setExtractLocation((MWCtfExtractLocation)o);
        else if(o instanceof MWCtfSource)
            setCtfSource((MWCtfSource)o);
        else if(o instanceof MWMCR)
            setExecutionContext((MWMCR)o);
        else if(o instanceof PrintStream) {
            // The first PrintStream becomes the output stream. Every later one replaces the error
            // stream, so with three streams the third wins as error.
            if(!printStreamSpecified)
                setPrintStream((PrintStream)o);
            else 
                setErrorStream((PrintStream)o);
        }
        else return false;
        return true;
    }

    /**
     * Creates default component options. 
     * @pre {@code true}
     * @post {@code $ret.getCtfSource() == null}
     * @post {@code $ret.getPrintStream() == MWApplication.getDefaultOutputStream()}
     * @post {@code $ret.getErrorStream() == MWApplication.getDefaultErrorStream()}
     * @post {@code $ret.getExtractLocation() == MWCtfExtractLocation.EXTRACT_TO_CACHE}
     * @post {@code $ret.getExecutionContext() == null}
     */
    public MWComponentOptions() {}
    
    /**
     * Sets the list of one or more options. The first PrintStream will be set to print stream;
     * any further PrintStream will be set to error stream. Options of unsupported types are ignored.
     * @param options One or more options of type {@code MWCtfExtractLocation}, {@code MWCtfSource},
     *          {@code MWMCR} or {@code PrintStream}.
     */
    public MWComponentOptions(Object... options) {
        // Calling with no arguments leaves all defaults in place. Null elements are skipped by
        // setUnnamedOption.
        for(Object obj: options)
            setUnnamedOption(obj);
    }

    /**
     * Creates a copy of the provided MWComponentOptions.
     * @param opts The MWComponentOptions to be copied.
     * @pre {@code opts != null}
     */
    public MWComponentOptions(MWComponentOptions opts) {
        setCtfSource(opts.getCtfSource());
        setExtractLocation(opts.getExtractLocation());
        // The copy stores the value returned by use(), not the source's reference. A null context
        // stays null.
        if(opts.getExecutionContext() != null)
            setExecutionContext(opts.getExecutionContext().use());
        // getPrintStream returns a Callable, so this calls the Callable overload and the copy's
        // printStreamSpecified stays false.
        setPrintStream(opts.getPrintStream());
        setErrorStream(opts.getErrorStream());
    }

    /**
     * Gets the CTF source.
     * The default value of this property is {@code null}.
     * @return The CTF source.
     */
    public MWCtfSource getCtfSource() { return ctfSource; }

     /**
     * Gets the extract location which indicates where the CTF is extracted to. 
     * The default value of this property is {@code MWCtfExtractLocation.EXTRACT_TO_CACHE}.
     * @return A MWCtfExtractLocation object.
     */
    public MWCtfExtractLocation getExtractLocation() { return extractLocation; }

    /**
     * Sets the extract location which indicates where the CTF is extracted to. 
     * The default value of this property is {@code MWCtfExtractLocation.EXTRACT_TO_CACHE}.
     * @param extractLocation CTF extract location object value to be set.
     * @post {@code getExtractLocation() == extractLocation}
     */
    public void setExtractLocation(MWCtfExtractLocation extractLocation) { this.extractLocation = extractLocation;  }

    /**
     * Sets CTF Source for this component. The default value of this property is {@code null}.
     * @param ctfSource CTF Source for this component.
     * @post {@code getCtfSource() == ctfSource}
     */
    public void setCtfSource(MWCtfSource ctfSource) { this.ctfSource = ctfSource; }

    /**
     * Gets the MWMCR which must be associated with the execution context.
     * The default value of this property is {@code null}.
     * @return An MWMCR object.
     */
    public MWMCR getExecutionContext() { return executionContext; }

    /**
     * Sets the MWMCR which must be associated with the execution context.
     * The default value of this property is {@code null}.
     * @param executionContext An MWMCR object.
     * @post {@code getExecutionContext() == executionContext}
     */
    public void setExecutionContext(MWMCR executionContext) { this.executionContext = executionContext; }

    /**
     * Gets the print stream. The default value of this property is
     * {@link MWApplication#getDefaultOutputStream}.
     * @return The print stream.
     */
    public Callable<PrintStream> getPrintStream() {
        return printStream;
    }

    /**
     * Sets the print stream. The default value of this property is {@link MWApplication#getDefaultOutputStream}.
     * @param out A PrintStream
     */
    public void setPrintStream(final PrintStream out)
    {
        // Marks output as specified so that the next unnamed PrintStream in the varargs
        // constructor is taken as the error stream.
        printStream = new Callable<PrintStream>() {
            @Override
            public PrintStream call() throws Exception {
                return out;
            }
        };
        printStreamSpecified = true;
    }

    /**
     * Sets the function which will be called to obtain a {@link PrintStream} on every invocation.
     * The default value of this property is {@link MWApplication#getDefaultOutputStream}
     * @param stream A lazily instantiated or thread-local output stream
     */
    public void setPrintStream(Callable<PrintStream> stream) {
        // Unlike the PrintStream overload, this does not set printStreamSpecified.
        this.printStream = stream;
    }

    /**
     * Gets the error stream.
     * The default value of this property is {@link MWApplication#getDefaultErrorStream}
     * @return The error stream.
     */
    public Callable<PrintStream> getErrorStream() {
        return errorStream;
    }

    /**
     * Sets the error stream.
     * The default value of this property is {@link MWApplication#getDefaultErrorStream}.
     * @param err A PrintStream object.
     */
    public void setErrorStream(final PrintStream err)
    {
        // Setting the error stream leaves printStreamSpecified unchanged.
        errorStream = new Callable<PrintStream>() {
            @Override
            public PrintStream call() throws Exception {
                return err;
            }
        };
    }

    /**
     * Sets the error stream.
     * The default value of this property is {@link MWApplication#getDefaultErrorStream}
     * @param errorStream A PrintStream object
     */
    public void setErrorStream(Callable<PrintStream> errorStream) {
        this.errorStream = errorStream;
    }

}
