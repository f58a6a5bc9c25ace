/*
 * Runs the GPUTestNonlins benchmark in a child JVM on the PoCL pthread device. It must finish
 * within five minutes, exit with 0 and print at least one all-digit line to stderr.
 */
package zenneLio.lstmStuff.main;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class GPUTestNonlinsTest {

    @Test
    void benchmarkRunsOnPoclAndPrintsElapsedMillis() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        File err = File.createTempFile("GPUTestNonlins", ".err");
        err.deleteOnExit();
        // stdout is discarded; only stderr is kept, in a temp file, for the checks.
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                GPUTestNonlins.class.getName(), "Portable", "pthread")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(err).start();
        boolean done = p.waitFor(5, TimeUnit.MINUTES);
        // Kills a hung child, so it does not outlive the failing test.
        if (!done) p.destroyForcibly();
        String log = Files.readString(err.toPath());
        assertTrue(done, "still running after 5 minutes: " + log);
        assertEquals(0, p.exitValue(), log);
        assertTrue(log.lines().anyMatch(l -> l.matches("\\d+")), "no elapsed milliseconds on stderr: " + log);
    }
}
