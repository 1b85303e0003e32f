/*
 * Tests the log-reading checks: which tasks ran, in what order, with what outcome and in which
 * project, and the JDK version a compile used. Most checks read the logs of real Gradle builds:
 * the shared copy, the stub with a failing test, and a two-level project built inside the test.
 * The compiler version test instead feeds a hand-written log through the helper at the end.
 * Failing cases match message fragments, which pins the wording the checks produce.
 */
package org.miberel.assertion;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.miberel.assertion.BuildArtifactAssert.assertThat;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.miberel.SampleBuilds;
import org.miberel.artifact.BuildArtifact;
import org.miberel.artifact.BuildLog;
import org.miberel.runner.GradleRunner;

class BuildLogAssertTest {

    /**
     * Template for a toolchain line, where %s is the JDK home path the compile used.
     */
    private static final String TOOLCHAIN = "[INFO] [org.gradle.jvm.toolchain.internal.DefaultToolchainJavaCompiler]"
            + " Compiling with toolchain '%s'.";
    /**
     * Template for a compiler argument line, where %1$s is the project path and %2$s the source
     * and target level. The -d folder ties each line to one build directory.
     */
    private static final String ARGUMENTS = "[DEBUG] [org.gradle.api.internal.tasks.compile.NormalizingJavaCompiler]"
            + " Compiler arguments: -source %2$s -target %2$s -d %1$s/classes/java/main -g";

    @Test
    void taskChecksOnTheRootProject() throws IOException {
        BuildArtifact build = SampleBuilds.copy();

        assertThat(build).extractingLog()
                .containsExecutedTask("compileJava")
                .containsExecutedTasksSequence(List.of("compileJava", "jar", "test"));
        // The message is expected to list the tasks that did run, beginning with compileJava,
        // processResources.
        assertThatThrownBy(() -> assertThat(build).extractingLog().containsExecutedTask("javadoc"))
                .isInstanceOf(AssertionError.class).hasMessageContaining("compileJava, processResources");
        // The test task runs after compileJava, so giving them in reverse order fails.
        assertThatThrownBy(() -> assertThat(build).extractingLog()
                .containsExecutedTasksSequence(List.of("test", "compileJava")))
                .isInstanceOf(AssertionError.class).hasMessageContaining("to appear in order");
        // The second argument names a project, and none is called nope, so no tasks are found for
        // it and the message shows an empty list.
        assertThatThrownBy(() -> assertThat(build).extractingLog().containsExecutedTask("compileJava", "nope"))
                .isInstanceOf(AssertionError.class).hasMessageContaining("actual executed tasks were <[]>");

        // A log saved to a file is read again by each check.
        InputStream saved = new BufferedInputStream(Files.newInputStream(build.getProjectPath().resolve("stdout.log")));
        // BuildLog takes the stream together with the copy's build directory and project path, the
        // same three inputs the log() helper builds.
        new BuildLogAssert(new BuildLog(saved, build.getBuildDirPath(), build.getProjectPath()))
                .containsExecutedTask("compileJava")
                .containsExecutedTask("jar");
    }

    @Test
    void taskChecksOnANamedSubproject() throws IOException {
        // A root without a build script whose only subproject is a copy of the sample.
        Path root = SampleBuilds.tempDir("multi");
        // The settings include one subproject, sample, whose folder is filled in by the walk
        // below.
        Files.writeString(root.resolve("settings.gradle"), "include 'sample'\n");
        Files.writeString(root.resolve("gradle.properties"), "org.gradle.daemon=false\n");
        Path sample = Path.of(SampleBuilds.SAMPLE);
        try (Stream<Path> files = Files.walk(sample)) {
            // Files.walk yields each directory before its contents and yields the sample root
            // first, which maps to root/sample. Each directory is therefore created before any
            // file is copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, root.resolve("sample").resolve(sample.relativize(file).toString()),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // No target is given, so the runner chooses where the copy goes.
        BuildArtifact build = GradleRunner.from(root.toString()).run();

        // The extra argument limits each check to the subproject named sample.
        assertThat(build).extractingLog()
                .containsExecutedTask("compileJava", "sample")
                .containsExecutedTasksSequence(List.of("compileJava", "jar", "test"), "sample");
        // javadoc never runs in sample, and an unknown project yields no tasks, so its sequence is
        // never found.
        assertThatThrownBy(() -> assertThat(build).extractingLog().containsExecutedTask("javadoc", "sample"))
                .isInstanceOf(AssertionError.class).hasMessageContaining("<javadoc>");
        assertThatThrownBy(() -> assertThat(build).extractingLog()
                .containsExecutedTasksSequence(List.of("compileJava"), "nope"))
                .isInstanceOf(AssertionError.class).hasMessageContaining("to appear in order");
    }

    @Test
    void taskOutcomeIsTheLastRecordedStatus() throws IOException {
        // In the copy the test task succeeds, while in the stub below, which has an injected
        // failing test, the same task is recorded as FAILED.
        assertThat(SampleBuilds.copy()).extractingLog().containsTaskOutcome("test", "SUCCESS");

        BuildArtifact failed = SampleBuilds.testFailureStub();
        // compileJava still ran successfully before the tests failed, and naming root explicitly
        // gives the same result as naming no project.
        assertThat(failed).extractingLog()
                .containsTaskOutcome("test", "FAILED")
                .containsTaskOutcome("compileJava", "SUCCESS", "root");
        // Asking for SUCCESS where the log recorded FAILED fails, and the message reports the
        // actual outcome.
        assertThatThrownBy(() -> assertThat(failed).extractingLog().containsTaskOutcome("test", "SUCCESS", "root"))
                .isInstanceOf(AssertionError.class).hasMessageContaining("actual outcome was <FAILED>");
        // With no project named, the lookup uses root, which the message names.
        assertThatThrownBy(() -> assertThat(failed).extractingLog().containsTaskOutcome("javadoc", "SUCCESS"))
                .isInstanceOf(AssertionError.class).hasMessageContaining("not found in project <root>");
    }

    @Test
    void compilerJdkVersionIsReadPerBuildDirectory() {
        // Two compiles in one log: a JDK 11 toolchain for /ws/app and a 1.8 toolchain for /ws/lib,
        // each followed by an argument line that names its own build directory.
        String log = String.join("\n",
                String.format(TOOLCHAIN, "/opt/jvm/jdk-11.0.2"),
                String.format(ARGUMENTS, "/ws/app/build", "11"),
                String.format(TOOLCHAIN, "/usr/lib/jvm/java-1.8.0-openjdk-amd64"),
                String.format(ARGUMENTS, "/ws/lib/build", "1.8"));

        // A log read for project /ws/app matches the argument line whose output lies under
        // /ws/app/build, so it reports 11 and not the later 1.8.
        new BuildLogAssert(log(log, "/ws/app")).containsCompilerJdkVersion("11");
        // For /ws/lib the level 1.8 is expected to be reported as 8.
        new BuildLogAssert(log(log, "/ws/lib")).containsCompilerJdkVersion("8");
        assertThatThrownBy(() -> new BuildLogAssert(log(log, "/ws/app")).containsCompilerJdkVersion("8"))
                .isInstanceOf(AssertionError.class).hasMessageContaining("but it was <11>");
    }

    /**
     * Wraps the text as a UTF-8 stream and uses project/build as the build directory, the default
     * layout of a Gradle project.
     */
    private static BuildLog log(String text, String project) {
        return new BuildLog(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)),
                Path.of(project, "build"), Path.of(project));
    }
}
