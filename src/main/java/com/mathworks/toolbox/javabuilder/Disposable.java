package com.mathworks.toolbox.javabuilder;

/**
 * An object holding resources of the MCR that its user releases by calling {@link #dispose()}.
 */
public interface Disposable {
    /**
     * Releases the resources held by this object.
     */
    void dispose();
}
