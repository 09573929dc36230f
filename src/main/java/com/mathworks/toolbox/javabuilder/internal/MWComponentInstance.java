/*
 * Ties an MWMCR instance's lifetime to a component object: dispose, finalize and the shutdown task
 * all run one Runnable that disposes the MCR.
 */
package com.mathworks.toolbox.javabuilder.internal;

import com.mathworks.toolbox.javabuilder.Disposable;

public class MWComponentInstance<T> implements Disposable {
    
    protected final MWMCR fMCR;
    
    /**
     * dispose runs the Runnable returned by scheduleShutdownTask.
     */
    private final Runnable DISPOSE_MCR_INSTANCE = MWMCR.scheduleShutdownTask(new Runnable() {
        public void run() {
            fMCR.dispose();
        }
    });
    
    protected MWComponentInstance(MWMCR mcr) {
        fMCR = mcr;
    }
        
    public void dispose() {
        DISPOSE_MCR_INSTANCE.run();
    }
    
    @Override 
    protected void finalize() throws Throwable {
        try
        {
            dispose();
        }
        finally
        {
        	super.finalize();
        }
    }
    
    public void waitForFigures() {
        fMCR.waitForFigures();
    }
}
