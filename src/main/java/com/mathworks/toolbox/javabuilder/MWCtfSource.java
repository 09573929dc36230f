package com.mathworks.toolbox.javabuilder;

/**
 * The source of a component's CTF archive, one of the {@link MWComponentOptions}.
 */
public interface MWCtfSource {
}
