package com.mathworks.toolbox.javabuilder.internal;

import com.mathworks.toolbox.javabuilder.MWApplication;
import com.mathworks.toolbox.javabuilder.MWComponentOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An MCR instance, on which compiled components run; also the access to the runtime itself.
 * An instance is shared by the users that {@link #use()} it and terminated when the last one
 * disposes it.
 */
public class MWMCR {

    /**
     * The runtime library, found through MCRConfiguration and loaded once. Its handle is kept.
     */
    private static class LoadedMCR {
        static DynamicLibraryUtils.LibraryHandle HANDLE;
        static final NativeMCR VALUE = load();

        private static NativeMCR load() {
            final File lib = new File(MCRConfiguration.getProxyLibraryDir(),
                                      MCRConfiguration.getProxyLibraryName());
            if (MCRConfiguration.useSystemLoadLibrary()) {
                System.load(lib.toString());
            } else {
                HANDLE = DynamicLibraryUtils.loadLibraryAndBindNativeMethods(lib, NativeMCR.class);
            }
            return new NativeMCR();
        }
    }

    /**
     * Loads the MCR on first use.
     * @return The MCR's API.
     * @throws UnsatisfiedLinkError If the runtime library is not on the library path.
     */
    public static NativeMCR getNativeMCR() {
        return LoadedMCR.VALUE;
    }

    // The pending shutdown tasks, held weakly: a task goes with the owner of the Runnable
    // that scheduleShutdownTask returned for it.
    private static final Set<Runnable> SHUTDOWN_TASKS =
        Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Runnable, Boolean>()));

    static {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                final List<Runnable> pending;
                synchronized (SHUTDOWN_TASKS) {
                    pending = new ArrayList<Runnable>(SHUTDOWN_TASKS);
                }
                for (Runnable task : pending)
                    task.run();
            }
        });
    }

    /**
     * Schedules a task to run when the JVM exits. The task stays scheduled while the returned
     * Runnable is reachable, so the registry does not keep the task's owner alive.
     * @param task The task.
     * @return A Runnable that runs the task now instead; the task runs at most once in all.
     */
    public static Runnable scheduleShutdownTask(final Runnable task) {
        final Runnable once = new Runnable() {
            private final AtomicBoolean fDone = new AtomicBoolean(false);

            public void run() {
                if (fDone.compareAndSet(false, true)) {
                    SHUTDOWN_TASKS.remove(this);
                    task.run();
                }
            }
        };
        SHUTDOWN_TASKS.add(once);
        return once;
    }

    private final long fInstance;
    private final AtomicInteger fUsers = new AtomicInteger(1);

    private MWMCR(long instance) {
        fInstance = instance;
    }

    /**
     * Returns the MCR instance a component runs on: the options' execution context, shared, if
     * one is set; else a new instance with the options' print streams. The first instance
     * initializes the application with no options if nobody did.
     * @param options The component's options.
     * @return The instance; its user disposes it.
     */
    public static synchronized MWMCR newInstance(MWComponentOptions options) {
        if (options.getExecutionContext() != null)
            return options.getExecutionContext().use();
        if (!MWApplication.isMCRInitialized())
            MWApplication.initializeApplication();
        return new MWMCR(getNativeMCR().mclCreateInstance(options.getPrintStream(), options.getErrorStream()));
    }

    /**
     * Adds a user of this instance, who disposes it when done.
     * @return This instance.
     */
    public MWMCR use() {
        fUsers.incrementAndGet();
        return this;
    }

    /**
     * Releases one user of this instance; the last one terminates it.
     */
    public void dispose() {
        if (fUsers.decrementAndGet() == 0)
            getNativeMCR().mclTerminateInstance(fInstance);
    }

    /**
     * Waits until the figures of this instance are closed.
     */
    public void waitForFigures() {
        getNativeMCR().mclWaitForFiguresToDie(fInstance);
    }
}
