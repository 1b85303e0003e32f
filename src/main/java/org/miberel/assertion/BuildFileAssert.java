/*
 * AssertJ assertions on one build output file, given as a path, most often from extractingFile on
 * a build artifact. Each check first rejects a null path, then tests the file extension and fails
 * early if it is not the right kind. Three checks work on jar files: they look for an entry, run
 * the jar in a child process, or require content outside META-INF. One check reads the class file
 * header to find the target Java version. Each check reports through failWithMessage and returns
 * this, so checks can be chained.
 */
package org.miberel.assertion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.assertj.core.api.AbstractAssert;

/**
 * The actual path is null when extractingFile gets a name ending in none of jar, tar or class, so
 * every check then stops at isNotNull.
 */
public class BuildFileAssert extends AbstractAssert<BuildFileAssert, Path> {

    public BuildFileAssert(Path actual) {
        super(actual, BuildFileAssert.class);
    }

    /**
     * Compares fileName with full entry names, so a class in a package must be given with its
     * folders, for example com/app/Main.class rather than Main.class.
     */
    public BuildFileAssert contains(String fileName) {
        isNotNull();

        if (!actual.toString().endsWith(".jar")) {
            failWithMessage(
                    "File <%s> is not a .jar file. extractingFile().contains() can only be used on jar files.",
                    actual.getFileName()
            );
        }

        // TODO: should consider case when the .jar has sub-directories when looking for class
        try (JarFile jarFile = new JarFile(actual.toString())) {
            boolean found = jarFile.stream()
                    .map(ZipEntry::getName)
                    .anyMatch(fileName::equals);

            if (!found) {
                failWithMessage(
                        "Expected file <%s> to be in JAR <%s>, but it was not found.",
                        fileName, actual.getFileName()
                );
            }
        } catch (Exception e) {
            // failWithMessage throws an AssertionError, which is an Error and not an Exception, so
            // a not-found failure inside the try is not caught and reworded here.
            failWithMessage("Failed to read JAR <%s>: %s", actual.getFileName(), e.getMessage());
        }

        return this;
    }

    public BuildFileAssert runsSuccessfully() {
        isNotNull();

        if (!actual.toString().endsWith(".jar")) {
            failWithMessage(
                    "File <%s> is not a .jar file. runsSuccessfully() can only be used on jar files.",
                    actual.getFileName()
            );
        }

        // The command is "java", which the operating system looks up on the PATH. It need not be
        // the JVM that runs these tests.
        ProcessBuilder processBuilder = new ProcessBuilder("java", "-jar", actual.toString());
        // Joining stderr into stdout lets one reader drain all output. Otherwise the child could
        // block on a full stderr pipe while only stdout is being read.
        processBuilder.redirectErrorStream(true);

        try {
            Process process = processBuilder.start();

            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                }
            }

            // Called only after the output stream reaches its end, which happens when the child
            // closes it. The exit code then decides the result.
            int exitCode = process.waitFor();

            if (exitCode != 0) {
                failWithMessage(
                        "Expected JAR <%s> to be successful, but it failed to run.\nExit code: %d\nOutput: %s",
                        actual.getFileName(), exitCode, output.toString()
                );
            } else {
                System.out.println("This jar ran successfully. However, the jar generated with the stub will always run successfully and may differ from the runnable original jar.");
            }
        } catch (IOException | InterruptedException e) {
            failWithMessage(
                    "An error occurred while trying to run JAR <%s>: %s",
                    actual.getFileName(), e.getMessage()
            );
        }

        return this;
    }

    public BuildFileAssert isNotEmptyJar() {
        isNotNull();

        if (!actual.toString().endsWith(".jar")) {
            failWithMessage(
                    "File <%s> is not a .jar file. isNotEmptyJar() can only be used on jar files.",
                    actual.getFileName()
            );
        }

        try (JarFile jarFile = new JarFile(actual.toString())) {
            // A jar counts as not empty if any entry, including a folder entry, lies outside
            // META-INF/. A jar holding only META-INF/MANIFEST.MF fails.
            boolean hasNonMetaInfFiles = jarFile.stream()
                    .map(ZipEntry::getName)
                    .anyMatch(entry -> !entry.startsWith("META-INF/"));

            if (!hasNonMetaInfFiles) {
                failWithMessage(
                        "Expected JAR <%s> to contain files other than META-INF/, but it was empty.",
                        actual.getFileName()
                );
            }
        } catch (Exception e) {
            // Handle read or access errors
            failWithMessage("Failed to read JAR <%s>: %s", actual.getFileName(), e.getMessage());
        }

        return this;
    }

    /**
     * Asserts that a class targets a given Java version
     *
     * @param targetJavaVersion the targeted Java version
     * @return this {@code BuildFileAssert} for chaining
     */
    public BuildFileAssert targetsJavaVersion(String targetJavaVersion) {
        isNotNull();

        if (!actual.toString().endsWith(".class")) {
            failWithMessage(
                    "File <%s> is not a .class file. targetsJavaVersion() can only be used on class files.",
                    actual.getFileName()
            );
        }

        // Boxed Integer, so that null can mean the header was never read.
        Integer majorVersion = null;

        try (InputStream input = Files.newInputStream(actual)) {
            byte[] header = new byte[8];
            // A file shorter than eight bytes fails here, before the header is decoded.
            if (input.read(header) != 8) {
                failWithMessage("Failed to read the class file header from <%s>.", actual.getFileName());
            }

            // The 7th and 8th bytes of the header contain the major version
            // The value is read big-endian: bytes 0x00 and 0x41 give 65, which maps to "21".
            majorVersion = ((header[6] & 0xFF) << 8) | (header[7] & 0xFF);
        } catch (IOException e) {
            failWithMessage("Failed to read the class file <%s>: %s", actual.getFileName(), e.getMessage());
        }

        if (majorVersion == null) {
            failWithMessage("Could not determine the major version of the class file <%s>.", actual.getFileName());
        }

        // Versions outside the table give "unknown". A class with major version 66 therefore fails
        // for any target except the literal string "unknown".
        String actualTargetJavaVersion = mapMajorVersionToJavaVersion(majorVersion);

        // Exact string match, so "1.8" does not match the "8" that major version 52 maps to.
        if (!targetJavaVersion.equals(actualTargetJavaVersion)) {
            failWithMessage(
                    "Expected the class file <%s> to target JDK version <%s>, but it was <%s> (major version: %s).",
                    actual.getFileName(),
                    targetJavaVersion,
                    actualTargetJavaVersion,
                    majorVersion
            );
        }

        return this;
    }

    /**
     * Maps the major version of a class file to the corresponding Java version.
     *
     * @param majorVersion the major version from the class file header
     * @return the Java version as a String
     */
    private String mapMajorVersionToJavaVersion(int majorVersion) {
        // Each listed case is the major version minus 44. For example, 61 - 44 = 17, so 61 maps to
        // "17".
        return switch (majorVersion) {
            case 52 -> "8";
            case 53 -> "9";
            case 54 -> "10";
            case 55 -> "11";
            case 56 -> "12";
            case 57 -> "13";
            case 58 -> "14";
            case 59 -> "15";
            case 60 -> "16";
            case 61 -> "17";
            case 62 -> "18";
            case 63 -> "19";
            case 64 -> "20";
            case 65 -> "21";
            default -> "unknown";
        };
    }
}
