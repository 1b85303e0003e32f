package org.miberel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.miberel.artifact.BuildArtifact;
import org.miberel.runner.GradleRunner;
import org.miberel.stub.StubGenerator;

/**
 * Gradle builds of the shared sample project, each run once and shared by the tests that read it.
 */
public final class SampleBuilds {
    public static final String SAMPLE = "example/sample-project";

    private static BuildArtifact copy;
    private static BuildArtifact testFailureStub;

    private SampleBuilds() {
    }

    /** A build/ output in the original, which neither a copy nor a stub may take over. */
    public static Path plantStaleBuildOutput() {
        Path stale = Path.of(SAMPLE, "build", "stale.txt");
        try {
            Files.createDirectories(stale.getParent());
            Files.writeString(stale, "stale");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return stale;
    }

    public static Path tempDir(String prefix) {
        try {
            return Files.createTempDirectory(prefix);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A copy of the real sample, built with the task "build". */
    public static synchronized BuildArtifact copy() throws IOException {
        if (copy == null) {
            plantStaleBuildOutput();
            copy = GradleRunner.from(SAMPLE)
                    .to(tempDir("copy").toString())
                    .task("build")
                    .setJavaHome(System.getProperty("java.home"))
                    .disableCache()
                    .run();
        }
        return copy;
    }

    /** A stub of the sample whose GreeterTest holds an injected failing test. */
    public static synchronized BuildArtifact testFailureStub() {
        if (testFailureStub == null) {
            testFailureStub = GradleRunner.from(StubGenerator.from(SAMPLE)
                    .injectTestFailure("src/test/java/sample/GreeterTest.java").generate()).run();
        }
        return testFailureStub;
    }
}
