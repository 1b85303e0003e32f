package org.miberel.artifact;

import java.io.InputStream;
import java.nio.file.Path;

/**
 * Represents the Gradle build log generated after executing a build.
 * This class encapsulates the log output along with relevant build and project paths
 * to support later analysis such as task validation.
 */
public class BuildLog {

    /**
     * Input stream containing the raw build log.
     */
    private final InputStream logStream;

    /**
     * Path to the Gradle build directory.
     */
    private final Path buildPath;

    /**
     * Path to the root project directory.
     */
    private final Path projectPath;

    /**
     * Constructs a new {@code BuildLog} object.
     *
     * @param logStream containing the raw build log
     * @param buildPath path to the build directory
     * @param projectPath path to the project root directory
     */
    public BuildLog(InputStream logStream, Path buildPath, Path projectPath) {
        // The stream is kept as given, not buffered or copied, so whatever reads it first consumes
        // the bytes it reads.
        this.logStream = logStream;
        this.buildPath = buildPath;
        this.projectPath = projectPath;
    }

    /**
     * Returns the input stream containing the raw build log.
     *
     * @return the log stream
     */
    public InputStream getLogStream() {
        return logStream;
    }

    /**
     * Returns the path to the build directory.
     *
     * @return the build path
     */
    public Path getBuildPath() {
        // BuildLogAssert takes the parent of this path as the root project directory. It also
        // matches this path against the build paths found in the compile logs.
        return buildPath;
    }

    /**
     * Returns the path to the project root directory.
     *
     * @return the project path
     */
    public Path getProjectPath() {
        return projectPath;
    }
}
