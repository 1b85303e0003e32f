/*
 * Scans a Gradle log stream line by line and, depending on targetKey, collects either Java source,
 * target and toolchain versions per build directory, or executed tasks grouped by project. For
 * "javaVersions", a toolchain line sets a pending JDK version that the next compiler-arguments
 * line consumes along with its -source, -target and build path. For "executedTasks", lifecycle
 * task lines are reduced to tasks that ran or failed. The stream is marked before reading and
 * reset afterwards, so it must support mark/reset.
 */
package org.miberel.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

public class LogParser {
    public static Object parseLog(InputStream logStream, String targetKey) throws IOException {
        // The maximum read limit lets the later reset return to the start even after the whole log
        // has been consumed.
        logStream.mark(Integer.MAX_VALUE);
        List<Pair<Path, Map<String, String>>> javaVersions = new ArrayList<>();
        Map<String, List<Pair<String, String>>> executedTasks = new HashMap<>();
        // Toolchain version seen since the last compiler-arguments line, or null if there was
        // none.
        String pendingToolchainVersion = null;

        // Регулярные выражения для версий Java
        String compilerArgsRegex = "\\[DEBUG\\] \\[org\\.gradle\\.api\\.internal\\.tasks\\.compile\\.NormalizingJavaCompiler\\] " +
                "Compiler arguments: -source\\s+(\\d+(?:\\.\\d+)?).*?" +
                "-target\\s+(\\d+(?:\\.\\d+)?).*?" +
                "-d\\s+(\\S*?/build/)";
        // Версия вида 1.8
        String toolchainRegex1 = "\\[INFO\\] \\[org\\.gradle\\.jvm\\.toolchain\\.internal\\.DefaultToolchainJavaCompiler\\] " +
                "Compiling with toolchain '.*?(?<!\\d)1\\.(\\d+)";
        // Номер версии между дефисами, например -17-
        String toolchainRegex2 = "\\[INFO\\] \\[org\\.gradle\\.jvm\\.toolchain\\.internal\\.DefaultToolchainJavaCompiler\\] " +
                "Compiling with toolchain '.*?-(\\d+)-";
        // Номер версии после java- или jdk-
        String toolchainRegex3 = "\\[INFO\\] \\[org\\.gradle\\.jvm\\.toolchain\\.internal\\.DefaultToolchainJavaCompiler\\] " +
                "Compiling with toolchain '.*(?:java|jdk)-(\\d+)";

        // Регулярное выражение для задач
        String taskRegex = "\\[LIFECYCLE\\] \\[.*\\]\\s*(?:> Task)?\\s*:(\\S+?)(?:\\s+(UP-TO-DATE|SKIPPED|NO-SOURCE|FROM-CACHE|FAILED))?$";

        Pattern compilerArgsPattern = Pattern.compile(compilerArgsRegex);
        Pattern toolchainPattern1 = Pattern.compile(toolchainRegex1);
        Pattern toolchainPattern2 = Pattern.compile(toolchainRegex2);
        Pattern toolchainPattern3 = Pattern.compile(toolchainRegex3);
        Pattern taskPattern = Pattern.compile(taskRegex);

        // Closing the lines closes neither the reader nor the caller's stream, which is reset below.
        try (Stream<String> lines = new BufferedReader(new InputStreamReader(logStream, StandardCharsets.UTF_8)).lines()) {
            // Iterating through an Iterable rather than forEach lets the switch use break and
            // continue per line.
            for (String line : (Iterable<String>) lines::iterator) {
                // An unknown key matches no case, so every line is read but nothing is collected
                // and null is returned.
                switch (targetKey) {
                    case "javaVersions":
                        Matcher[] toolchainMatchers = {
                                toolchainPattern1.matcher(line),
                                toolchainPattern2.matcher(line),
                                toolchainPattern3.matcher(line)
                        };
                        Matcher compilerArgsMatcher = compilerArgsPattern.matcher(line);

                        // Patterns are tried in order and the first hit wins. For '/opt/jdk-17',
                        // pattern 1 misses (no "1." followed by digits), pattern 2 misses (no
                        // trailing dash), and pattern 3 yields "17".
                        for (Matcher m : toolchainMatchers) {
                            if (m.find()) {
                                pendingToolchainVersion = m.group(1);
                                break;
                            }
                        }

                        if (compilerArgsMatcher.find()) {
                            Map<String, String> versionsMap = new HashMap<>();

                            // Group 3 is lazy, so the path ends at the first "/build/" after -d.
                            Path buildPath = Path.of(compilerArgsMatcher.group(3));
                            String sourceVersionRaw = compilerArgsMatcher.group(1);
                            String targetVersionRaw = compilerArgsMatcher.group(2);

                            // Форматирование версий
                            String sourceVersion = normalizeJavaVersion(sourceVersionRaw);
                            String targetVersion = normalizeJavaVersion(targetVersionRaw);

                            // Null when no toolchain line preceded this compile.
                            versionsMap.put("compilerJdkVersion", pendingToolchainVersion);
                            versionsMap.put("sourceVersion", sourceVersion);
                            versionsMap.put("targetVersion", targetVersion);

                            // Entries are kept in a list, so a repeated build path adds a second
                            // entry. The pending version is cleared afterwards, so a later compile
                            // without its own toolchain line gets null instead of reusing this
                            // one.
                            javaVersions.add(Pair.of(buildPath, versionsMap));
                            // Сбросываем состояние для следующей пары
                            pendingToolchainVersion = null;
                        }
                        break;

                    case "executedTasks":
                        Matcher taskMatcher = taskPattern.matcher(line);
                        if (taskMatcher.find()) {
                            // Group 1 is the task path without its leading colon. Group 2 is the
                            // status suffix, absent when the task simply ran.
                            String fullTaskName = taskMatcher.group(1);
                            String status = taskMatcher.group(2);

                            // Определяем статус выполнения задачи
                            if (status == null) {
                                status = "SUCCESS";
                            }

                            // Фильтруем только нужные статусы
                            if (!status.equals("SUCCESS") && !status.equals("FAILED")) {
                                // UP-TO-DATE, SKIPPED, NO-SOURCE and FROM-CACHE tasks are dropped
                                // here.
                                continue;
                            }

                            String project, task;
                            if (fullTaskName.contains(":")) {
                                // ":app:compileJava" gives "app:compileJava", so project is "app"
                                // and task is "compileJava". For "a:b:c", only "a" and "b" are
                                // kept.
                                String[] parts = fullTaskName.split(":");
                                project = parts[0];
                                task = parts[1];
                            } else {
                                // Top-level tasks such as ":build" are grouped under "root".
                                project = "root";
                                task = fullTaskName;
                            }

                            // Each project's list keeps log order, including repeated tasks.
                            executedTasks.computeIfAbsent(project, k -> new ArrayList<>())
                                    .add(Pair.of(task, status));
                        }
                        break;
                }
            }
        }

        // Rewinds to the mark so the caller can parse the same stream again, for example with the
        // other key.
        logStream.reset();
        // Возвращаем результаты в зависимости от targetKey
        switch (targetKey) {
            // The caller casts by key: a List of Pair<Path, Map> for javaVersions, or a Map of
            // project to List of Pair<task, status> for executedTasks.
            case "javaVersions": return javaVersions;
            case "executedTasks": return executedTasks;
            default: return null;
        }
    }

    /**
     * Keeps the part after the first dot, so "1.8" becomes "8" while "17" is returned unchanged.
     */
    private static String normalizeJavaVersion(String version) {
        if (version.contains(".")) {
            return version.split("\\.")[1];
        }
        return version;
    }

}
