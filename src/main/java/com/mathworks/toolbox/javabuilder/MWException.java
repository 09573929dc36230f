package com.mathworks.toolbox.javabuilder;

/**
 * Reports that an MWArray could not be made from Java data.
 */
public class MWException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * @param message What went wrong.
     */
    public MWException(String message) {
        super(message);
    }
}
