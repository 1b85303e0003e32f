import java.util.List;

import org.miberel.artifact.BuildArtifact;
import org.miberel.assertion.BuildArtifactAssert;
import org.miberel.runner.GradleRunner;
import org.miberel.stub.StubGenerator;
import org.miberel.stub.StubProject;

/**
 * Makes a stub of the sample project, builds the stub and a copy of the real sample with Gradle,
 * and checks both builds. Run from the repository root (see README.md).
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String sample = args.length > 0 ? args[0] : "example/sample-project";

        StubProject stub = StubGenerator.from(sample).generate();
        System.out.println("Stub of " + sample + " written to " + stub.getPath());
        check("stub", GradleRunner.from(stub).run());

        check("copy", GradleRunner.from(sample).run());
    }

    private static void check(String label, BuildArtifact artifact) {
        BuildArtifactAssert.assertThat(artifact)
                .containsBuildOutcome("SUCCESS")
                .contains("sample.jar")
                .containsExecutedTestReport("GreeterTest");
        BuildArtifactAssert.assertThat(artifact).extractingLog()
                .containsExecutedTasksSequence(List.of("compileJava", "jar", "test"));
        System.out.println(label + " built in " + artifact.getProjectPath() + ": outcome SUCCESS, sample.jar,"
                + " test report GreeterTest, tasks compileJava -> jar -> test");
    }
}
