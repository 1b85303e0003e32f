package org.miberel.assertion;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.assertj.core.api.AbstractAssert;
import org.assertj.core.api.Assertions;
import org.miberel.artifact.BuildLog;
import org.miberel.utils.LogParser;

/**
 * AssertJ-based assertion class for validating Gradle build logs.
 * This assertion focuses specifically on executed Gradle tasks within the project.
 */
public class BuildLogAssert extends AbstractAssert<BuildLogAssert, BuildLog> {

    /**
     * Constructs a new {@code BuildLogAssert} for the given {@code BuildLog}.
     *
     * @param actual the actual {@code BuildLog} to assert against
     */
    public BuildLogAssert(BuildLog actual) {
        super(actual, BuildLogAssert.class);
    }

    /**
     * Asserts that a specific Gradle task was executed.
     *
     * @param taskName the name of the Gradle task to verify
     * @return this {@code BuildLogAssert} for chaining
     */
    public BuildLogAssert containsExecutedTask(String taskName) {
        isNotNull();

        // "root" is a placeholder; getExecutedTasksWithStatus replaces it with the name it
        // computes from the build and project paths.
        String project = "root";
        List<Pair<String, String>> executedTasksWithStatus = getExecutedTasksWithStatus(project);

        List<String> executedTasks = executedTasksWithStatus.stream()
                .map(Pair::getLeft)
                .collect(Collectors.toList());

        // Matching uses the exact task name; the task's outcome plays no part here.
        if (!executedTasks.contains(taskName)) {
            failWithMessage(
                    "Expected task <%s> to appear, but actual executed tasks were <%s>",
                    taskName, executedTasks
            );
        }

        return this;
    }

    /**
     * Asserts that a specific Gradle task was executed within a project which path is relative to the root of the Gradle workspace.
     *
     * @param taskName the name of the Gradle task to verify
     * @param project the name of the Gradle project where the task was looked for
     * @return this {@code BuildLogAssert} for chaining
     */
    public BuildLogAssert containsExecutedTask(String taskName, String project) {
        isNotNull();

        List<Pair<String, String>> executedTasksWithStatus = getExecutedTasksWithStatus(project);

        List<String> executedTasks = executedTasksWithStatus.stream()
                .map(Pair::getLeft)
                .collect(Collectors.toList());

        if (!executedTasks.contains(taskName)) {
            failWithMessage(
                    "Expected task <%s> to appear, but actual executed tasks were <%s>",
                    taskName, executedTasks
            );
        }

        return this;
    }

    /**
     * Asserts that a specific sequence of Gradle tasks was executed.
     *
     * @param tasks the sequence of Gradle tasks to verify, in order
     * @return this {@code BuildLogAssert} for chaining
     */
    public BuildLogAssert containsExecutedTasksSequence(List<String> tasks) {
        isNotNull();

        String project = "root";
        List<Pair<String, String>> executedTasksWithStatus = getExecutedTasksWithStatus(project);

        List<String> executedTasks = executedTasksWithStatus.stream()
                .map(Pair::getLeft)
                .collect(Collectors.toList());

        try {
            // containsSubsequence allows other tasks in between. For example, [compileJava, jar]
            // passes against [compileJava, processResources, classes, jar], but [jar, compileJava]
            // fails.
            Assertions.assertThat(executedTasks).containsSubsequence(tasks);
        } catch (AssertionError e) {
            failWithMessage(
                    "Expected tasks sequence <%s> to appear in order, but actual executed tasks were <%s>",
                    tasks, executedTasks
            );
        }

        return this;
    }

    /**
     * Asserts that a specific sequence of Gradle tasks was executed within a project which path is relative to the root of the Gradle workspace.
     *
     * @param tasks the sequence of Gradle tasks to verify, in order
     * @param project the name of the Gradle project where the task sequence was looked for
     * @return this {@code BuildLogAssert} for chaining
     */
    public BuildLogAssert containsExecutedTasksSequence(List<String> tasks, String project) {
        isNotNull();

        List<Pair<String, String>> executedTasksWithStatus = getExecutedTasksWithStatus(project);

        List<String> executedTasks = executedTasksWithStatus.stream()
                .map(Pair::getLeft)
                .collect(Collectors.toList());

        try {
            Assertions.assertThat(executedTasks).containsSubsequence(tasks);
        } catch (AssertionError e) {
            failWithMessage(
                    "Expected tasks sequence <%s> to appear in order, but actual executed tasks were <%s>",
                    tasks, executedTasks
            );
        }

        return this;
    }

    /**
     * Asserts that a specific Gradle task had a certain outcome.
     *
     * @param taskName the name of the Gradle task to verify
     * @param expectedOutcome the expected outcome of the task (e.g., "SUCCESS", "FAILED")
     * @return this {@code BuildLogAssert} for chaining
     */
    public BuildLogAssert containsTaskOutcome(String taskName, String expectedOutcome) {
        isNotNull();

        String project = "root";
        List<Pair<String, String>> executedTasksWithStatus = getExecutedTasksWithStatus(project);
        boolean found = false;

        for (int i = executedTasksWithStatus.size() - 1; i >= 0; i--) {
            Pair<String, String> entry = executedTasksWithStatus.get(i);
            // The log is read from its end, so only the last entry with this name is checked: a
            // task is logged when it starts and again when it ends with its status.
            // The outcome comparison ignores case, so success matches SUCCESS.
            if (entry.getLeft().equals(taskName)) {
                found = true;
                String actualOutcome = entry.getRight();
                if (!expectedOutcome.equalsIgnoreCase(actualOutcome)) {
                    failWithMessage(
                            "Expected task <%s> to have outcome <%s>, but actual outcome was <%s>",
                            taskName, expectedOutcome, actualOutcome
                    );
                }
                break;
            }
        }

        if (!found) {
            failWithMessage(
                    "Expected task <%s> to be executed, but it was not found in project <%s>",
                    taskName, project
            );
        }

        return this;
    }

    /**
     * Asserts that a specific Gradle task had a certain outcome within a project which path is relative to the root of the Gradle workspace.
     *
     * @param taskName the name of the Gradle task to verify
     * @param expectedOutcome the expected outcome of the task (e.g., "SUCCESS", "FAILED")
     * @param project the name of the Gradle project to verify the outcome in
     * @return this {@code BuildLogAssert} for chaining
     */
    public BuildLogAssert containsTaskOutcome(String taskName, String expectedOutcome, String project) {
        isNotNull();

        List<Pair<String, String>> executedTasksWithStatus = getExecutedTasksWithStatus(project);
        boolean found = false;

        for (int i = executedTasksWithStatus.size() - 1; i >= 0; i--) {
            Pair<String, String> entry = executedTasksWithStatus.get(i);
            if (entry.getLeft().equals(taskName)) {
                found = true;
                String actualOutcome = entry.getRight();
                if (!expectedOutcome.equalsIgnoreCase(actualOutcome)) {
                    failWithMessage(
                            "Expected task <%s> to have outcome <%s>, but actual outcome was <%s>",
                            taskName, expectedOutcome, actualOutcome
                    );
                }
                break;
            }
        }

        if (!found) {
            failWithMessage(
                    "Expected task <%s> to be executed, but it was not found in project <%s>",
                    taskName, project
            );
        }

        return this;
    }

    /**
     * Helper method to retrieve the executed tasks and their outcomes (SUCCESS or FAILED) from the build log.
     *
     * @param project the project whose tasks are looked up, or "root"
     * @return a list of {@link Pair} containing the task name and its outcome
     */
    private List<Pair<String, String>> getExecutedTasksWithStatus(String project) {
        Map<String, List<Pair<String, String>>> executedTasksMap = null;

        // The root project directory is taken to be the parent of the build directory, e.g.
        // /ws/app for /ws/app/build.
        Path rootPath = actual.getBuildPath().getParent();
        Path projectPath = actual.getProjectPath();

        String rootProjectName;
        // If the project is /ws and the root is /ws/app, the name becomes app, and it is then used
        // as the map key.
        if (projectPath.equals(rootPath)) {
            // If the project path is the same as the root path, use "root" explicitly
            rootProjectName = "root";
        } else {
            // Otherwise, compute the relative path between root and project paths
            rootProjectName = projectPath.relativize(rootPath).toString();
        }

        try  {
            // The cast is unchecked. The executedTasks key is expected to yield a map from project
            // name to a list of task and outcome pairs.
            executedTasksMap = (Map<String, List<Pair<String, String>>>) LogParser.parseLog(actual.getLogStream(), "executedTasks");
        } catch (Exception e) {
            failWithMessage("Error parsing log file: %s", e.getMessage());
        }

        // Only "root" is translated; any other project name is looked up in the map exactly as
        // given.
        if (project.equals("root")) {
            project = rootProjectName;
        }

        return executedTasksMap.getOrDefault(project, List.of());
    }

    /**
     * Asserts that the project's build path was compiled with the given JDK version.
     *
     * @param compilerJdkVersion the expected compiler JDK version (e.g., "17", "21")
     * @return this {@code BuildLogAssert} for chaining
     */
    public BuildLogAssert containsCompilerJdkVersion(String compilerJdkVersion) {
        isNotNull();

        Path buildPath = actual.getBuildPath();
        if (buildPath == null) {
            failWithMessage("Build path is not set. Cannot determine which compile log belongs to this project.");
        }

        List<Pair<Path, Map<String, String>>> javaVersions = null;

        try {
            // Each pair links a build path to properties taken from a compile log; only the
            // compilerJdkVersion property is used below.
            javaVersions = (List<Pair<Path, Map<String, String>>>) LogParser.parseLog(actual.getLogStream(), "javaVersions");
        } catch (Exception e) {
            System.err.println("Error parsing log file: " + e.getMessage());
        }

        if (javaVersions == null || javaVersions.isEmpty()) {
            failWithMessage("No compile log was found in build report.");
        }

        String actualCompilerJdkVersion = null;

        for (Pair<Path, Map<String, String>> entry : javaVersions) {
            boolean pathMatches = false;
            // isSameFile throws IOException when either path does not exist, which sends the
            // comparison to the string fallback.
            try {
                // Try to compare file identity (works on local filesystems)
                if (Files.isSameFile(entry.getLeft(), buildPath)) {
                    pathMatches = true;
                }
            } catch (IOException e) {
                // Fallback: compare normalized absolute paths
                if (entry.getLeft().normalize().toAbsolutePath().toString()
                        .equals(buildPath.normalize().toAbsolutePath().toString())) {
                    pathMatches = true;
                }
            }

            // Entries for this path without a compilerJdkVersion are skipped; the first entry that
            // has one wins.
            if (pathMatches && entry.getRight().get("compilerJdkVersion") != null) {
                actualCompilerJdkVersion = entry.getRight().get("compilerJdkVersion");
                break; // Stop at the first match
            }
        }

        if (actualCompilerJdkVersion == null) {
            failWithMessage(
                    "No history of changes to compile JDK version in build report was found for build path <%s>.",
                    buildPath
            );
        }

        // The versions are compared as exact strings, so the expected value must use the same form
        // that the parsed log holds.
        if (!compilerJdkVersion.equals(actualCompilerJdkVersion)) {
            failWithMessage(
                    "Expected the project to compile with JDK version <%s>, but it was <%s>.",
                    compilerJdkVersion,
                    actualCompilerJdkVersion
            );
        }

        return this;
    }
}
