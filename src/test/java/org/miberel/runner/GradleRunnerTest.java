package org.miberel.runner;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.miberel.SampleBuilds;
import org.miberel.artifact.BuildArtifact;
import org.miberel.stub.StubGenerator;

class GradleRunnerTest {

    @Test
    void buildsACopyOfTheProjectWithoutItsBuildOutput() throws Exception {
        BuildArtifact copy = SampleBuilds.copy();

        Path copyRoot = copy.getProjectPath();
        assertThat(copyRoot.getFileName()).hasToString("sample-project");
        assertThat(copy.getBuildOutcome()).isTrue();
        assertThat(copyRoot.resolve("build/libs/sample.jar")).isRegularFile();
        assertThat(copyRoot.resolve("build/stale.txt")).doesNotExist();
        assertThat(Path.of(SampleBuilds.SAMPLE, "build/stale.txt")).exists();
        assertThat(Files.readString(copyRoot.resolve("stdout.log"))).contains("BUILD SUCCESSFUL");
    }

    @Test
    void buildsTheStubInPlace() {
        BuildArtifact stub = GradleRunner.from(StubGenerator.from(SampleBuilds.SAMPLE).generate()).run();

        assertThat(stub.getBuildOutcome()).isTrue();
        assertThat(stub.getBuildDirPath().resolve("libs/sample.jar")).isRegularFile();
    }
}
