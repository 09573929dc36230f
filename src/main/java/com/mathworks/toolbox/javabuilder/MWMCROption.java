package com.mathworks.toolbox.javabuilder;

/**
 * Selects options for the MCR.
 * Instances are passed to {@link MWApplication#initializeApplication(MWMCROption...)}.
 */
public abstract class MWMCROption
{
    /**
     * Initializes the MCR without an MCR JVM
     */
    public static final MWMCROption NOJVM = new MWMCROption()
    {
        public String[] toStringArray()
        {
            // The string must match the one expected by the parser (case-sensitive)
            return new String[] { "-nojvm" };
        }
    };

    /**
     * Initializes the MCR without a display session.
     * Applications that use this option should not open any UI windows.
     */
    public static final MWMCROption NODISPLAY = new MWMCROption()
    {
        public String[] toStringArray()
        {
            // The string must match the one expected by the parser (case-sensitive)
            return new String[] { "-nodisplay" };
        }
    };

    /**
     * Sets the MCR log file. The MW_LOGFILE environment variable, if set, takes precedence over {@code fName}.
     * @param fName The log file name.
     * @return The log file option.
     */
    public static MWMCROption logFile(final String fName)
    {
        // The option's strings are built when toStringArray is called during
        // initializeApplication, not when logFile is called.
        return new MWMCROption()
        {
            public String[] toStringArray()
            {
                // A set MW_LOGFILE replaces fName entirely. fName is then not passed at all.
                String name = System.getenv("MW_LOGFILE");
                if (name == null)
                    return new String[] { "-logfile", fName };
                else
                    return new String[] { "-logfile", name };
            }
        };
    }

    /**
     * For internal use only.
     */
    public abstract String[] toStringArray();
}
