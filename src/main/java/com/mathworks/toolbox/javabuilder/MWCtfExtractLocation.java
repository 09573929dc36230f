package com.mathworks.toolbox.javabuilder;

/**
 * Where a component's CTF archive is extracted to, one of the {@link MWComponentOptions}.
 */
public class MWCtfExtractLocation {
    /**
     * Extracts the CTF archive to the MCR's cache.
     */
    public static final MWCtfExtractLocation EXTRACT_TO_CACHE = new MWCtfExtractLocation();

    private MWCtfExtractLocation() {
    }
}
