/*
 * Tests the artifact-level checks of BuildArtifactAssert against one shared, successful build of a
 * copy of the sample project. Each test pairs a passing check with a failing one and matches a
 * fragment of the failure message, so the message wording is part of what is checked.
 */
package org.miberel.assertion;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.miberel.assertion.BuildArtifactAssert.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.miberel.SampleBuilds;
import org.miberel.artifact.BuildArtifact;

class BuildArtifactAssertTest {

    private static BuildArtifact build;

    /**
     * Runs once per class, and SampleBuilds.copy() caches its result, so this class and the other
     * test classes read the same build.
     */
    @BeforeAll
    static void build() throws Exception {
        build = SampleBuilds.copy();
    }

    @Test
    void containsBuildOutcome() {
        assertThat(build).containsBuildOutcome("SUCCESS");
        assertThatThrownBy(() -> assertThat(build).containsBuildOutcome("FAILURE"))
                .isInstanceOf(AssertionError.class).hasMessageContaining("failure");
    }

    @Test
    void containsLooksInLibsOrClasses() {
        assertThat(build).contains("sample.jar").contains("Greeter.class");
        // Greeter.jar names no produced file, so the check must fail and quote the name in angle
        // brackets.
        assertThatThrownBy(() -> assertThat(build).contains("Greeter.jar"))
                .isInstanceOf(AssertionError.class).hasMessageContaining("<Greeter.jar>");
    }

    @Test
    void containsAnyJarsButNoWars() {
        assertThat(build).containsAnyJars();
        assertThatThrownBy(() -> assertThat(build).containsAnyWars())
                .isInstanceOf(AssertionError.class).hasMessageContaining("WAR");
    }

    @Test
    void containsExecutedTestReport() {
        assertThat(build).containsExecutedTestReport("GreeterTest");
        // The failure message is expected to list the reports that were actually found, here only
        // GreeterTest.
        assertThatThrownBy(() -> assertThat(build).containsExecutedTestReport("MainTest"))
                .isInstanceOf(AssertionError.class).hasMessageContaining("[GreeterTest]");
    }

    @Test
    void containsPublicationInMavenLocal(@TempDir Path home) throws Exception {
        // The artifact is planted by hand in a temporary Maven local repository, because the build
        // itself publishes nothing there.
        Path jar = home.resolve(".m2/repository/org/sample/sample/1.0/sample-1.0-sources.jar");
        Files.createDirectories(jar.getParent());
        Files.createFile(jar);
        String userHome = System.getProperty("user.home");
        // Pointing user.home at the temporary directory moves the mavenLocal lookup under it. The
        // finally block restores the old value so later tests see the real home.
        System.setProperty("user.home", home.toString());
        try {
            assertThat(build).containsPublication("mavenLocal", "org.sample", "sample", "1.0", "sources", "jar");
            // With a null classifier the expected file name has no classifier suffix,
            // sample-1.0.jar, and that file was not planted.
            assertThatThrownBy(() -> assertThat(build)
                    .containsPublication("mavenLocal", "org.sample", "sample", "1.0", null, "jar"))
                    .isInstanceOf(AssertionError.class).hasMessageContaining("org/sample/sample/1.0/sample-1.0.jar");
        } finally {
            System.setProperty("user.home", userHome);
        }
    }
}
