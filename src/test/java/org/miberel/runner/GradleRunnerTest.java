/*
 * Tests where GradleRunner places a project and builds it: the sample copied into a temporary
 * target, or a generated stub built where it already lies.
 */
package org.miberel.runner;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.miberel.SampleBuilds;
import org.miberel.artifact.BuildArtifact;
import org.miberel.stub.StubGenerator;
import org.miberel.stub.StubProject;

class GradleRunnerTest {

    @Test
    void buildsACopyOfTheProjectWithoutItsBuildOutput() throws Exception {
        BuildArtifact copy = SampleBuilds.copy();

        Path copyRoot = copy.getProjectPath();
        // The copy keeps the source folder's name under its target.
        assertThat(copyRoot.getFileName()).hasToString("sample-project");
        assertThat(copy.getBuildOutcome()).isTrue();
        assertThat(copyRoot.resolve("build/libs/sample.jar")).isRegularFile();
        // SampleBuilds.copy() planted stale.txt in the sample's build folder. It must stay in the
        // sample but must not be carried into the copy.
        assertThat(copyRoot.resolve("build/stale.txt")).doesNotExist();
        assertThat(Path.of(SampleBuilds.SAMPLE, "build/stale.txt")).exists();
        // The runner saves Gradle's standard output as stdout.log in the copy's root.
        assertThat(Files.readString(copyRoot.resolve("stdout.log"))).contains("BUILD SUCCESSFUL");
    }

    @Test
    void aTrailingSlashStillNamesTheCopyAndSparesTheTarget() throws Exception {
        Path target = SampleBuilds.tempDir("target");
        Files.writeString(target.resolve("keep.txt"), "keep");

        // A trailing slash must not empty the folder name: the copy still lands in
        // target/sample-project, and the file already in target survives.
        BuildArtifact copy = GradleRunner.from(SampleBuilds.SAMPLE + "/").to(target.toString()).task("jar").run();

        assertThat(copy.getProjectPath()).isEqualTo(target.resolve("sample-project"));
        assertThat(target.resolve("keep.txt")).exists();
    }

    @Test
    void buildsTheStubInPlace() {
        StubProject project = StubGenerator.from(SampleBuilds.SAMPLE).generate();
        // A stub is built in place, so the target given here is expected to be ignored.
        BuildArtifact stub = GradleRunner.from(project).to(SampleBuilds.tempDir("ignored").toString()).run();

        assertThat(stub.getProjectPath()).isEqualTo(project.getPath());
        assertThat(stub.getBuildOutcome()).isTrue();
        assertThat(stub.getBuildDirPath().resolve("libs/sample.jar")).isRegularFile();
    }
}
