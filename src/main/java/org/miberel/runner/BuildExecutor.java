/*
 * Runs Gradle in a project directory as a child process and packages the outcome as a
 * BuildArtifact. build first picks the directory whose "build" output the artifact should point
 * to. executeBuildTasks then assembles the command line and environment, launches the process and
 * drains its stdout and stderr into in-memory buffers. build writes those bytes to stdout.log and
 * stderr.log in the project directory and hands them to the artifact as fresh input streams. The
 * constructor's values are fixed, so each build call repeats the same run.
 */
package org.miberel.runner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.miberel.artifact.BuildArtifact;

public class BuildExecutor {
    private final Path projectPath;
    private final List<String> tasks;
    private final Path javaHome;
    private final boolean useCache;

    public BuildExecutor(Path projectPath,  List<String> tasks, Path javaHome, boolean useCache) {
        this.projectPath = projectPath;
        this.tasks = tasks;
        this.javaHome = javaHome;
        this.useCache = useCache;
    }

    /**
     * Exits the JVM when no build directory can be chosen, so a returned artifact never carries a
     * null build directory. A failure to write the logs is only reported, and the artifact is
     * still built from the buffers.
     */
    public BuildArtifact build(){
        Path buildDirPath = resolveBuildDirectory(projectPath);
        if (buildDirPath == null) {
            System.err.println("Error: This project does not have build.gradle in the root and contains multiple subprojects. Specify and test each subproject individually.");
            System.exit(1);
        }

        ByteArrayOutputStream stdoutOutputStream = new ByteArrayOutputStream();
        ByteArrayOutputStream stderrOutputStream = new ByteArrayOutputStream();

        boolean isBuildSuccessful = executeBuildTasks(stdoutOutputStream, stderrOutputStream);

        // Logを `projectPath` に保存
        Path stdoutFilePath = projectPath.resolve("stdout.log");
        Path stderrFilePath = projectPath.resolve("stderr.log");
        try {
            Files.write(stdoutFilePath, stdoutOutputStream.toByteArray());
            Files.write(stderrFilePath, stderrOutputStream.toByteArray());
        } catch (IOException e) {
            System.err.println("Error writing to file: " + e.getMessage());
        }

        // toByteArray returns a new copy each time, so both streams start at offset zero
        // regardless of the file writes above.
        ByteArrayInputStream stdoutInputStream = new ByteArrayInputStream(stdoutOutputStream.toByteArray());
        ByteArrayInputStream stderrInputStream = new ByteArrayInputStream(stderrOutputStream.toByteArray());

        return new BuildArtifact(projectPath, buildDirPath, isBuildSuccessful, stdoutInputStream, stderrInputStream);
    }


    /**
     * Only direct children of projectPath are examined. A root build.gradle or build.gradle.kts
     * sets the root flag, and each child directory holding either script counts as a subproject.
     * For example, a root script plus two subprojects gives projectPath/build. No root script and
     * exactly one subproject "app" gives app/build. No root script with zero or several
     * subprojects gives null.
     */
    private Path resolveBuildDirectory(Path projectPath) {
        boolean hasRootBuildScript = false;
        List<Path> subprojectDirs = new ArrayList<>();

        try (Stream<Path> paths = Files.list(projectPath)) {
            for (Path child : paths.toList()) {
                if (Files.isRegularFile(child)) {
                    String fileName = child.getFileName().toString();
                    if (fileName.equals("build.gradle") || fileName.equals("build.gradle.kts")) {
                        hasRootBuildScript = true;
                    }
                } else if (Files.isDirectory(child)) {
                    if (Files.exists(child.resolve("build.gradle")) || Files.exists(child.resolve("build.gradle.kts"))) {
                        subprojectDirs.add(child);
                    }
                }
            }
        } catch (IOException e) {
            System.err.println("Error reading directory: " + e.getMessage());
            System.exit(1);
        }

        if (hasRootBuildScript && subprojectDirs.isEmpty()) {
            return projectPath.resolve("build");  // Single project
        } else if (!hasRootBuildScript && subprojectDirs.size() == 1) {
            return subprojectDirs.get(0).resolve("build");  // Single subproject
        } else if (hasRootBuildScript && subprojectDirs.size() >= 1) {
            return projectPath.resolve("build");  // Ambiguous case; default to root
        }

        return null;  // No root build script and no single subproject
    }

    /**
     * Tasks default to the single task "build" when the list is empty. The command uses ./gradlew
     * when the project root has a gradlew file, otherwise gradle from PATH. The result is true
     * only for exit code 0; a failure to start or an interrupt gives false.
     */
    private boolean executeBuildTasks(ByteArrayOutputStream stdoutStream, ByteArrayOutputStream stderrStream) {
        List<String> allTasks = new ArrayList<>();

        if (tasks.isEmpty()) {
            allTasks.add("build");
        } else {
            allTasks.addAll(tasks);
        }

        boolean hasGradlew = Files.exists(projectPath.resolve("gradlew"));

        // Removed before the run whether or not the cache is in use, so a run with caching off
        // starts from an empty user home.
        Path isolatedGradleHome = projectPath.resolve(".gradle-isolated");
        if (Files.exists(isolatedGradleHome)) {
            try {
                deleteDirectory(isolatedGradleHome);
            } catch (IOException e) {
                System.err.println("Failed to delete GRADLE_USER_HOME: " + e.getMessage());
            }
        }

        List<String> command = new ArrayList<>();
        if (hasGradlew) {
            command.add("./gradlew");
        } else {
            command.add("gradle");
        }

        command.addAll(allTasks);
        command.add("--debug");
        command.add("--rerun-tasks");
        // With caching off, both the build-cache property and the private GRADLE_USER_HOME keep
        // earlier results out of this run.
        if (!useCache) {
            command.add("-Dorg.gradle.caching=false");
        }

        ProcessBuilder builder = new ProcessBuilder(command);
        if (!useCache) {
            builder.environment().put("GRADLE_USER_HOME", isolatedGradleHome.toString());
        }
        builder.directory(projectPath.toFile());

        if (javaHome != null) {
            builder.environment().put("JAVA_HOME", javaHome.toString());
            // Puts the chosen JDK's bin first so a plain java lookup resolves there; the ":"
            // separator follows Unix PATH syntax.
            builder.environment().put("PATH", javaHome.resolve("bin") + ":" + System.getenv("PATH"));
        }

        int exitCode;
        try {
            Process process = builder.start();

            // Both pipes are drained on separate threads because a child that fills an unread pipe
            // buffer blocks, and waitFor would then never return.
            Thread stdoutThread = new Thread(() -> {
                try (InputStream stdout = process.getInputStream()) {
                    stdout.transferTo(stdoutStream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });

            Thread stderrThread = new Thread(() -> {
                try (InputStream stderr = process.getErrorStream()) {
                    stderr.transferTo(stderrStream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });

            stdoutThread.start();
            stderrThread.start();

            // wait process complete
            exitCode = process.waitFor();

            // Joining after waitFor ensures every byte has reached the buffers before build reads
            // them.
            stdoutThread.join();
            stderrThread.join();

            if (Files.exists(isolatedGradleHome)) {
                try {
                    deleteDirectory(isolatedGradleHome);
                } catch (IOException e) {
                    System.err.println("Failed to delete GRADLE_USER_HOME: " + e.getMessage());
                }
            }

        } catch (IOException | InterruptedException e) {
            System.err.println("Error occurred while executing Gradle run: " + allTasks);
            e.printStackTrace();
            return false;
        }

        return exitCode == 0;
    }

    /**
     * Reverse ordering visits every child before its parent, so each directory is already empty
     * when its own delete runs.
     */
    private void deleteDirectory(Path dir) throws IOException {
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                    .forEach(File::delete);
        }
    }
}
