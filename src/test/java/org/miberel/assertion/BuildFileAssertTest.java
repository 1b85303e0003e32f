/*
 * Tests checks on single files of the shared sample build: the entries of a jar, whether the jar
 * runs, and the Java version a class file targets.
 */
package org.miberel.assertion;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.miberel.assertion.BuildArtifactAssert.assertThat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.miberel.SampleBuilds;
import org.miberel.artifact.BuildArtifact;

class BuildFileAssertTest {

    private static BuildArtifact build;

    @BeforeAll
    static void build() throws Exception {
        build = SampleBuilds.copy();
    }

    @Test
    void jarHoldsClassesAndRuns() {
        // extractingFile finds sample.jar by its name, but entries inside the jar are matched by
        // their full path in the jar, such as sample/Greeter.class.
        assertThat(build).extractingFile("sample.jar")
                .contains("sample/Greeter.class")
                .isNotEmptyJar()
                .runsSuccessfully();
        // A bare class name without its package folder is not a jar entry, so this check must
        // fail.
        assertThatThrownBy(() -> assertThat(build).extractingFile("sample.jar").contains("Greeter.class"))
                .isInstanceOf(AssertionError.class).hasMessageContaining("<Greeter.class>");
        // For a file the build never made, both the entry check and the empty-jar check are
        // expected to fail and name the missing file.
        assertThatThrownBy(() -> assertThat(build).extractingFile("missing.jar").contains("sample/Greeter.class"))
                .isInstanceOf(AssertionError.class).hasMessageContaining("missing.jar");
        assertThatThrownBy(() -> assertThat(build).extractingFile("missing.jar").isNotEmptyJar())
                .isInstanceOf(AssertionError.class).hasMessageContaining("missing.jar");
    }

    @Test
    void classTargetsJavaVersion() {
        // Here the path reaches into the compiled classes folder instead of naming a jar.
        assertThat(build).extractingFile("java/main/sample/Greeter.class").targetsJavaVersion("8");
        // Class file major version 52 corresponds to Java 8, so asking for 17 fails and the
        // message reports the version actually found.
        assertThatThrownBy(() -> assertThat(build).extractingFile("java/main/sample/Greeter.class")
                .targetsJavaVersion("17"))
                .isInstanceOf(AssertionError.class).hasMessageContaining("major version: 52");
    }
}
