package com.mathworks.toolbox.javabuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Runs a main class of the tests in a JVM of its own, for what happens once per JVM. */
class ChildJvm {
    /**
     * @param env Environment changes; a null value removes the variable.
     * @return What the JVM printed, standard output and error together.
     */
    static String run(Map<String, String> env, String... args) throws Exception {
        // Uses the same java binary and class path as this JVM, so the child finds the test
        // classes and the runtime.
        List<String> command = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        // Error is merged into output so that a single read drains both.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        for (Map.Entry<String, String> e : env.entrySet()) {
            if (e.getValue() == null)
                builder.environment().remove(e.getKey());
            else
                builder.environment().put(e.getKey(), e.getValue());
        }
        Process process = builder.start();
        // Reads to the end of the stream before waitFor, so a child with a lot of output cannot
        // stall on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }
}
