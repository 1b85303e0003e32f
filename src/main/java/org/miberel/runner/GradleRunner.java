/*
 * Prepares a project directory and builds it with BuildExecutor, configured through a chain such
 * as from(...).to(...).task(...).run(). A GradleRunner made from a StubProject builds the stub's
 * own path in place. One made from a directory path copies that directory into a fresh or cleared
 * temporary location and builds the copy. The copy leaves out the build output of every directory
 * that holds a Gradle build script. Tasks, Java home and the cache flag pass unchanged to
 * BuildExecutor.
 */
package org.miberel.runner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.miberel.artifact.BuildArtifact;
import org.miberel.stub.StubProject;

public class GradleRunner {
    private String originalProjectPath;
    private String projectName;
    private Path javaHome = null;
    private StubProject stub;
    private List<String> tasks = new ArrayList<>();
    private Path tmpPath = null;
    private boolean withoutStub = false;
    private boolean useCache = true;

    /**
     * The name is the last path element, e.g. "/work/app" and "/work/app/" give "app".
     */
    private GradleRunner(String originalProjectPath) throws IOException {
        this.withoutStub = true;
        projectName = Path.of(originalProjectPath).getFileName().toString();
        this.originalProjectPath = originalProjectPath;
    }

    private GradleRunner(StubProject stub) {
        this.stub = stub;
    }

    public static GradleRunner from(StubProject stub) {
        return new GradleRunner(stub);
    }

    public static GradleRunner from(String originalProjectPath) throws IOException {
        return new GradleRunner(originalProjectPath);
    }

    /**
     * Has effect only for the path form, and the copy goes into a subdirectory named after the
     * project. For example, to("/tmp/x") for project "app" gives /tmp/x/app.
     */
    public GradleRunner to(String tmpPath) {
        if (withoutStub) {
            this.tmpPath = Path.of(tmpPath).resolve(projectName);
        }
        return this;
    }

    public GradleRunner task(String task) {
        this.tasks.add(task);
        return this;
    }

    public GradleRunner setJavaHome(String javaHome) {
        this.javaHome = Path.of(javaHome);
        return this;
    }

    public GradleRunner disableCache() {
        this.useCache = false;
        return this;
    }

    /**
     * Without a to call, a new temporary directory prefixed with the project name is created. With
     * one, the target is wiped and recreated so nothing from an earlier run remains. An
     * IOException here is only reported, and the build still runs on the target path.
     */
    public BuildArtifact run() {
        if(withoutStub) {
            try {
                if(tmpPath == null) {
                    this.tmpPath = Files.createTempDirectory(projectName);
                } else {
                    deleteDirectory(this.tmpPath);
                    Files.createDirectories(this.tmpPath);
                }
                copyProjectStructure(Path.of(originalProjectPath), this.tmpPath);
            } catch (IOException e){
                System.err.println("Failed to create tmp project");
            }
        }

        // The stub path wins whenever a stub was given; tmpPath applies only to the path form.
        Path buildPath = stub != null ? stub.getPath() : this.tmpPath;
        BuildExecutor buildExecutor = new BuildExecutor(buildPath, tasks, javaHome, useCache);

        return buildExecutor.build();
    }

    /**
     * Each walked path maps to the same relative place under targetPath. Files.walk yields a
     * directory before its contents, so parents exist before files are copied. An IOException on
     * any single entry aborts the whole copy as a RuntimeException.
     */
    private void copyProjectStructure(Path originalPath, Path targetPath) throws IOException {
        Set<Path> buildScriptDirs = collectBuildScriptDirs(originalPath);

        try (Stream<Path> paths = Files.walk(originalPath)) {
            paths.forEach(source -> {
                    Path destination = targetPath.resolve(originalPath.relativize(source));
                    try {
                        if (isInBuildDirWithBuildScript(source, buildScriptDirs)) {
                            return;
                        }

                        if (Files.isDirectory(source)) {
                            Files.createDirectories(destination);
                        } else {
                            Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                        }
                    } catch (IOException e) {
                        throw new RuntimeException("Failed to copy project files", e);
                    }
                });
        }
    }

    /**
     * Gathers the parent of every build.gradle or build.gradle.kts at any depth. For example,
     * /w/build.gradle and /w/app/build.gradle give {/w, /w/app}.
     */
    private Set<Path> collectBuildScriptDirs(Path sourceDir) throws IOException {
        Set<Path> buildScriptDirs = new HashSet<>();
        try (Stream<Path> paths = Files.walk(sourceDir)) {
            paths.forEach(path -> {
                        if (Files.isRegularFile(path) && (path.getFileName().toString().equals("build.gradle") || path.getFileName().toString().equals("build.gradle.kts"))) {
                            // Absolute, to match the paths checked in isInBuildDirWithBuildScript
                            buildScriptDirs.add(path.toAbsolutePath().getParent());
                        }
                    });
        }
        return buildScriptDirs;
    }

    /**
     * The text before each separator-bounded "build" is tried as the owning directory, e.g.
     * /w/app/build/classes/A.class checks /w/app. A build directory with no build script beside it
     * is copied.
     */
    private boolean isInBuildDirWithBuildScript(Path source, Set<Path> buildScriptDirs) {
        String pathStr = source.toAbsolutePath().toString();
        int buildIndex = pathStr.indexOf(File.separator + "build" + File.separator);
        while (buildIndex != -1) {
            String projectDirStr = pathStr.substring(0, buildIndex);
            Path projectDir = Paths.get(projectDirStr);
            if (buildScriptDirs.contains(projectDir)) {
                return true;
            }
            buildIndex = pathStr.indexOf(File.separator + "build" + File.separator, buildIndex + 1);
        }

        // Catches the build directory entry itself, such as /w/app/build, which has no trailing
        // separator and so is missed by the loop.
        if (pathStr.endsWith(File.separator + "build")) {
            Path projectDir = source.toAbsolutePath().getParent();
            return buildScriptDirs.contains(projectDir);
        }

        return false;
    }

    /**
     * A missing directory is accepted and every IOException is swallowed, so run goes on to
     * createDirectories either way.
     */
    private void deleteDirectory(Path dir) {
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                paths.sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(File::delete);
            } catch (IOException e) {
            }

            try {
                Files.deleteIfExists(dir);
            } catch (IOException e) {

            }
        }
    }
}
