/*
 * Tests StubGenerator on the sample project: the default skeletons, where output may go, rules
 * that keep named code, and injected errors that must break a build at compile time, at run time
 * or in the tests. Each test writes into a fresh temporary directory or a location the generator
 * chooses, then reads the files back as text.
 */
package org.miberel.stub;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.miberel.SampleBuilds;
import org.miberel.artifact.BuildArtifact;
import org.miberel.assertion.BuildArtifactAssert;
import org.miberel.runner.GradleRunner;

class StubGeneratorTest {

    /**
     * Paths, relative to the project root, of the three sources the tests read back.
     */
    private static final String MAIN = "src/main/java/sample/Main.java";
    private static final String GREETER = "src/main/java/sample/Greeter.java";
    private static final String TEST = "src/test/java/sample/GreeterTest.java";

    /**
     * JUnit supplies a new directory for each test method.
     */
    @TempDir
    Path out;

    @Test
    void generatesSkeletonsAndCopiesOtherFiles() throws IOException {
        // A build folder is planted in the sample, and the stub must still come out without one.
        SampleBuilds.plantStaleBuildOutput();

        Path stub = StubGenerator.from(SampleBuilds.SAMPLE).to(out.toString()).generate().getPath();

        assertThat(stub).isEqualTo(out.resolve("sample-project"));
        // By default Greeter loses every member and its import. Main keeps main with an empty
        // body. The test keeps its @Test method, empty, and the import that annotation needs, but
        // not the static assertEquals import.
        assertThat(read(stub, GREETER)).isEqualTo("package sample;\n\npublic class Greeter {}\n");
        assertThat(read(stub, MAIN)).contains("public static void main(String[] args) {}")
                .doesNotContain("println");
        assertThat(read(stub, TEST)).isEqualTo("package sample;\n\nimport org.junit.Test;\n\n"
                + "public class GreeterTest {\n\n    @Test\n    public void greetsByName() {}\n}\n");
        // Non-Java files such as build.gradle are copied unchanged.
        assertThat(stub.resolve("build.gradle")).hasSameTextualContentAs(Path.of(SampleBuilds.SAMPLE, "build.gradle"));
        assertThat(stub.resolve("build")).doesNotExist();
        // A trailing slash on the source gives the same output folder, and generating again over
        // an existing stub does not fail.
        assertThat(StubGenerator.from(SampleBuilds.SAMPLE + "/").to(out.toString()).generate().getPath())
                .isEqualTo(out.resolve("sample-project"));
    }

    @Test
    void refusesAnOutputBesideTheProject() {
        // The example folder contains the sample itself, so to() rejects it at once with
        // IllegalStateException, before any generate.
        assertThatThrownBy(() -> StubGenerator.from(SampleBuilds.SAMPLE).to("example"))
                .isInstanceOf(IllegalStateException.class);
    }

    @Test
    void keepRulesKeepWhatTheyName() throws IOException {
        // The class and import rules take regular expressions, hence the escaped dots, and the
        // method rule takes the form Class::method.
        Path stub = StubGenerator.from(SampleBuilds.SAMPLE).to(out.toString())
                .keepClass("sample\\.Main")
                .keepMethod("Greeter::greet")
                .keepImport("java\\.util\\.Locale")
                .keepAnnotation("Test")
                .generate().getPath();

        assertThat(read(stub, MAIN)).contains("System.out.println(new Greeter(\"Gradle\").greet());");
        // Keeping greet keeps its body and the Locale import it needs, but not the name field it
        // reads.
        assertThat(read(stub, GREETER)).contains("import java.util.Locale;", "toUpperCase(Locale.ROOT)")
                .doesNotContain("private final String name;");
        // keepAnnotation("Test") keeps the body of the annotated test method.
        assertThat(read(stub, TEST)).contains("assertEquals(\"Hello, GRADLE!\"");

        // keepFile takes a glob: every file under src/main/java is copied verbatim, while the test
        // file outside it is still stubbed.
        stub = StubGenerator.from(SampleBuilds.SAMPLE).to(out.toString()).keepFile("src/main/java/**").generate().getPath();

        assertThat(stub.resolve(GREETER)).hasSameTextualContentAs(Path.of(SampleBuilds.SAMPLE, GREETER));
        assertThat(read(stub, TEST)).doesNotContain("assertEquals");
    }

    @Test
    void injectedErrorsBreakTheBuildWhereTheyShould() throws IOException {
        // Without to(), generate chooses its own location, which is read back through getPath.
        StubProject compileError = StubGenerator.from(SampleBuilds.SAMPLE).injectCompileError(GREETER).generate();
        assertThat(read(compileError.getPath(), GREETER))
                .contains("public void __injectedError() {\n        this is invalid syntax;\n    }");
        // The injected method body is not valid Java, so compileJava fails and the whole build
        // fails.
        BuildArtifact compileBuild = GradleRunner.from(compileError).run();
        assertThat(compileBuild.getBuildOutcome()).isFalse();
        BuildArtifactAssert.assertThat(compileBuild).extractingLog().containsTaskOutcome("compileJava", "FAILED");

        StubProject runtimeError = StubGenerator.from(SampleBuilds.SAMPLE).injectRuntimeError(GREETER).generate();
        assertThat(read(runtimeError.getPath(), GREETER)).contains("public void __injectedError() {\n"
                + "        throw new RuntimeException(\"Injected runtime error\");\n    }");
        // The runtime error is thrown only if the injected method is called, and the build still
        // succeeds.
        assertThat(GradleRunner.from(runtimeError).run().getBuildOutcome()).isTrue();

        BuildArtifact testFailure = SampleBuilds.testFailureStub();
        // In the test file the injected method carries @Test(), so it runs as a test and its
        // failing assertion fails the build.
        assertThat(read(testFailure.getProjectPath(), TEST)).contains("@Test()\n    public void __injectedError() {\n"
                + "        throw new AssertionError(\"Injected assertion error\");\n    }");
        assertThat(testFailure.getBuildOutcome()).isFalse();
    }

    private static String read(Path root, String file) throws IOException {
        return Files.readString(root.resolve(file));
    }
}
