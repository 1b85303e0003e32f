package org.miberel.artifact;

import java.io.InputStream;
import java.nio.file.Path;

/**
 * Represents the output artifacts of a Gradle build.
 * This includes the executable file produced and the paths to relevant
 * build directories (e.g., build output, Maven repository).
 */
public class BuildArtifact {

    /** Path to the root project directory. */
    private Path projectPath;

    /** Path to the Gradle build directory for this project. */
    private Path buildDirPath;

    /** Path to the local Maven repository (typically ~/.m2/repository). */
    private Path mavenLocalPath = Path.of(
            System.getProperty("user.home"),
            ".m2/repository"
    );

    /**
     * Raw build output. extractingLog wraps this stream in a BuildLog, so bytes read by one log
     * assertion are no longer there for the next.
     */
    InputStream stdout;

    /**
     * Held only for getStderr; it is never handed to the log assertions.
     */
    InputStream stderr;

    /**
     * Read through getBuildOutcome; containsBuildOutcome compares it against the strings SUCCESS
     * and FAILURE.
     */
    boolean isBuildSuccessful;

    /**
     * Constructs a new {@code BuildArtifact} with all required paths.
     *
     * @param projectPath  the root directory of the Gradle project
     * @param buildDirPath the path to the Gradle build directory
     */
    public BuildArtifact(Path projectPath, Path buildDirPath, boolean isBuildSuccessful, InputStream stdout, InputStream stderr) {
        // The Maven local path is not a parameter; it is fixed from the user.home property when
        // the object is created.
        this.projectPath = projectPath;
        this.buildDirPath = buildDirPath;
        this.isBuildSuccessful = isBuildSuccessful;
        this.stdout = stdout;
        this.stderr = stderr;
    }

    /**
     * Returns the path to the Gradle project root directory.
     *
     * @return the project directory path
     */
    public Path getProjectPath() {
        return projectPath;
    }

    /**
     * Returns the path to the Gradle build directory (typically {@code build/}).
     *
     * @return the build directory path
     */
    public Path getBuildDirPath() {
        return buildDirPath;
    }

    /**
     * Returns the path to the local Maven repository.
     *
     * @return the Maven repository path
     */
    public Path getMavenLocalPath() {
        return mavenLocalPath;
    }

    public InputStream getStdout() {
        return stdout;
    }
    public InputStream getStderr() {
        return stderr;
    }
    public boolean getBuildOutcome() {
        return isBuildSuccessful;
    }
}
