package org.miberel.assertion;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.assertj.core.api.AbstractAssert;
import org.miberel.artifact.BuildArtifact;
import org.miberel.artifact.BuildLog;

/**
 * AssertJ-based assertion class for validating the results of a Gradle build.
 * This assertion focuses on artifacts such as the generated executable and the Maven local repository.
 */
public class BuildArtifactAssert extends AbstractAssert<BuildArtifactAssert, BuildArtifact> {

    /**
     * Constructs a new {@code BuildArtifactAssert} for the given {@code BuildArtifact}.
     *
     * @param actual the actual {@code BuildArtifact} to assert against
     */
    public BuildArtifactAssert(BuildArtifact actual) {
        super(actual, BuildArtifactAssert.class);
    }

    /**
     * Entry point for asserting a {@code BuildArtifact}.
     *
     * @param actual the actual {@code BuildArtifact} to assert against
     * @return a new {@code BuildArtifactAssert} instance
     */
    public static BuildArtifactAssert assertThat(BuildArtifact actual) {
        return new BuildArtifactAssert(actual);
    }

    /**
     * Extracts a file by its fully qualified executable name.
     *
     * @param fileName the fully qualified name of the file
     * @return a {@code BuildFileAssert} for the extracted file
*/
    public BuildFileAssert extractingFile(String fileName) {
        // A name ending in jar or tar maps to libs/, and one ending in class maps to classes/. Any
        // other name leaves the path null, so the returned assert fails on its first isNotNull
        // check.
        Path filePath = null;
        Path buildDirPath = actual.getBuildDirPath();
        if (fileName.endsWith("jar") || fileName.endsWith("tar")) {
            filePath = buildDirPath.resolve("libs/" + fileName);
        } else if (fileName.endsWith("class")) {
            // TODO: allow passing relative path to a class file
            // and locate inside any sub-respective directories in the classes directory
            filePath = buildDirPath.resolve("classes/" + fileName);
        }
        return new BuildFileAssert(filePath);
    }

    /**
     * Extracts and returns a {@code BuildLogAssert} for the most recent build log.
     *
     * @return a {@code BuildLogAssert} for the extracted build log
     */
    public BuildLogAssert extractingLog() {
        // Only stdout is handed on; stderr is not part of the log that the task assertions parse.
        return new BuildLogAssert(new BuildLog(actual.getStdout(), actual.getBuildDirPath(), actual.getProjectPath()));
    }

    /**
     * Asserts that the build contains the given piece of content:
     * <ul>
     *   <li>If {@code fileName} ends with {@code .class}, the build's classes directory is checked.</li>
     *   <li>Otherwise, only the build's libs (JARs) directory is checked.</li>
     * </ul>
     *
     * @param fileName the file to look for
     * @return this {@code BuildArtifactAssert} for chaining
     */
    public BuildArtifactAssert contains(String fileName) {
        isNotNull();

        // Determine which directory to search
        Path searchDir;
        // Files are matched by bare file name anywhere below the directory. So Foo.class is found
        // in any package subfolder, and files with the same name in different folders are not told
        // apart.
        if (fileName.endsWith(".class")) {
            searchDir = actual.getBuildDirPath().resolve("classes");
        } else {
            searchDir = actual.getBuildDirPath().resolve("libs");
        }

        // failWithMessage throws, so a missing directory ends the check before the walk starts.
        if (!Files.exists(searchDir)) {
            failWithMessage("Expected directory <%s> to exist, but it was not found.", searchDir);
        }

        try (Stream<Path> files = Files.walk(searchDir)) {
            boolean found = files
                    .filter(Files::isRegularFile)
                    .map(path -> path.getFileName().toString())
                    .anyMatch(fileName::equals);

            if (!found) {
                failWithMessage("Expected to find <%s> in <%s>, but it was not found.",
                        fileName, searchDir);
            }
        } catch (IOException e) {
            failWithMessage("Error reading directory <%s>: %s", searchDir, e.getMessage());
        }

        return this;
    }

    /**
     * Asserts that the Maven Local repository contains a specific publication.
     *
     * @param repositoryName the name or identifier of the Maven repository
     * @param groupId the Maven group ID
     * @param artifactId the Maven artifact ID
     * @param version the version of the publication
     * @param classifier the classifier (optional, can be null or empty)
     * @param extension the file extension of the publication
     * @return this {@code BuildArtifactAssert} for chaining
     */
    public BuildArtifactAssert containsPublication(
            String repositoryName,
            String groupId,
            String artifactId,
            String version,
            String classifier,
            String extension) {
        isNotNull();

        // Construct the expected artifact path in Maven-like format
        String expectedPath = constructMavenPath(groupId, artifactId, version, classifier, extension);

        // Assume the repository is under the "Maven Local" directory
        Path mavenLocalPath = Path.of(System.getProperty("user.home"), ".m2/repository");

        // This always searches user.home/.m2/repository; repositoryName only appears in the
        // failure messages.
        if (Files.exists(mavenLocalPath)) {
            try (Stream<Path> paths = Files.walk(mavenLocalPath)) {
                // Each file is compared by its path relative to the repository root, in the form
                // built by constructMavenPath.
                boolean found = paths
                        .filter(Files::isRegularFile)
                        .map(mavenLocalPath::relativize)
                        .map(Path::toString)
                        .anyMatch(expectedPath::equals);

                if (!found) {
                    failWithMessage(
                            "Expected content <%s> to be in repository <%s>, but it was not found.",
                            expectedPath,
                            repositoryName
                    );
                }
            } catch (IOException e) {
                failWithMessage("Error reading Maven local repository <%s>: %s", mavenLocalPath, e.getMessage());
            }
        } else {
            failWithMessage("Expected repository <%s> to be present, but it was not found.", repositoryName);
        }

        return this;
    }

    /**
     * Asserts that the build outcome is as expected based on the recorded build result.
     * <ul>
     *   <li>If the build did not succeed, the outcome is {@code FAILURE}.</li>
     *   <li>If the build succeeded, the outcome is {@code SUCCESS}.</li>
     * </ul>
     *
     * @param expectedBuildOutcome the expected outcome of the build, e.g., {@code SUCCESS} or {@code FAILURE}
     * @return this {@code BuildArtifactAssert} for chaining
     */
    public BuildArtifactAssert containsBuildOutcome(String expectedBuildOutcome) {
        isNotNull();

        boolean isBuildSuccessful = actual.getBuildOutcome();

        // Only the exact strings SUCCESS and FAILURE are checked, and case matters; any other
        // expected value never fails.
        if (!isBuildSuccessful && expectedBuildOutcome.equals("SUCCESS")) {
            failWithMessage("Expected build outcome to be success.");
        } else if (isBuildSuccessful && expectedBuildOutcome.equals("FAILURE")) {
            failWithMessage("Expected build outcome to be failure.");
        }

        return this;
    }

    /**
     * Asserts that at least one JAR file exists.
     *
     * @return this {@code BuildArtifactAssert} for chaining
     */
    public BuildArtifactAssert containsAnyJars() {
        return assertAnyArtifactExists(".jar", "JAR");
    }

    /**
     * Asserts that at least one WAR file exists.
     *
     * @return this {@code BuildArtifactAssert} for chaining
     */
    public BuildArtifactAssert containsAnyWars() {
        return assertAnyArtifactExists(".war", "WAR");
    }

    /**
     * Constructs a Maven-like path for a given artifact.
     *
     * @param groupId the group ID of the artifact
     * @param artifactId the artifact ID
     * @param version the version
     * @param classifier the classifier (optional, null or empty if not used)
     * @param extension the file extension
     * @return the constructed Maven-like path
     */
    private String constructMavenPath(String groupId, String artifactId, String version, String classifier, String extension) {
        // Example: org.example, lib, 1.0, sources, jar gives
        // org/example/lib/1.0/lib-1.0-sources.jar. A null or empty classifier drops the -sources
        // part.
        String groupPath = groupId.replace('.', '/');
        String fileName = artifactId + "-" + version;
        if (classifier != null && !classifier.isEmpty()) {
            fileName += "-" + classifier;
        }
        return String.format("%s/%s/%s/%s.%s", groupPath, artifactId, version, fileName, extension);
    }

    private BuildArtifactAssert assertAnyArtifactExists(String extension, String label) {
        isNotNull();

        // Subfolders of libs/ are searched too. Any regular file whose name ends with the
        // extension counts, e.g. app-1.0.war for .war.
        Path libsDir = actual.getBuildDirPath().resolve("libs");
        if (!Files.exists(libsDir)) {
            failWithMessage("Expected directory <%s> to exist, but it was not found.", libsDir);
        }

        try (Stream<Path> files = Files.walk(libsDir)) {
            boolean found = files
                    .filter(Files::isRegularFile)
                    .anyMatch(p -> p.getFileName().toString().endsWith(extension));

            if (!found) {
                failWithMessage(
                        "Expected at least one %s (%s) under <%s>, but none were found.",
                        label, extension, libsDir
                );
            }
        } catch (IOException e) {
            failWithMessage("Error reading directory <%s>: %s", libsDir, e.getMessage());
        }

        return this;
    }

    /**
     * Asserts that the build produced both an HTML and an XML test report for the given test.
     *
     * @param testName the name of the test
     * @return this {@code BuildArtifactAssert} for chaining
     */
    public BuildArtifactAssert containsExecutedTestReport(String testName) {
        isNotNull();

        List<String> testReports = new ArrayList<>();

        Path testHtmlDir = actual.getBuildDirPath().resolve("reports/tests/test/classes");
        Path testXmlDir = actual.getBuildDirPath().resolve("test-results/test");

        try {
            // If either report directory is missing, the list stays empty and the check below
            // fails, showing an empty list.
            if (Files.exists(testHtmlDir) && Files.exists(testXmlDir)) {
                // Example: com.example.FooTest.html is kept only if TEST-com.example.FooTest.xml
                // exists, and it is recorded as FooTest.
                try (Stream<Path> htmlFiles = Files.list(testHtmlDir)) {
                    htmlFiles.filter(Files::isRegularFile)
                            .filter(path -> path.toString().endsWith(".html"))
                            .map(htmlFilePath -> htmlFilePath.getFileName().toString().replace(".html", "")) // Extract file name
                            .filter(baseName -> Files.exists(testXmlDir.resolve("TEST-" + baseName + ".xml"))) // Check for corresponding XML
                            .map(baseName -> baseName.substring(baseName.lastIndexOf(".") + 1)) // Extract after last .
                            .forEach(testReports::add);
                }
            }
        } catch (Exception e) {
            failWithMessage(
                    "Error collecting test reports under <%s> / <%s>: %s",
                    testHtmlDir, testXmlDir, e.getMessage()
            );
        }

        // testName must be the simple class name, the part after the last dot, because that is
        // what the list holds.
        if (!testReports.contains(testName)) {
            failWithMessage(
                    "Expected to find a test named <%s> in the list of generated test reports, but it was not found. Actual test reports: <%s>",
                    testName, testReports
            );
        }

        return this;
    }
}
