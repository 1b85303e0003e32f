package org.miberel.stub;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.AnnotationDeclaration;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.RecordDeclaration;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.MarkerAnnotationExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.nodeTypes.NodeWithMembers;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.printer.PrettyPrinter;
import com.github.javaparser.printer.configuration.Indentation;
import com.github.javaparser.printer.configuration.PrettyPrinterConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Generates a lightweight "stub" version of a Java/Gradle project by copying its directory structure and file layout.
 *
 * <p>Behavior overview:</p>
 * <ul>
 *   <li>Copies non-Java files and directories as-is (preserving structure).</li>
 *   <li>Skips any directories and files located inside a {@code build/} directory whose parent directory
 *       contains a build script ({@code build.gradle} or {@code build.gradle.kts}).</li>
 *   <li>Copies Java files inside the {@code buildSrc}, {@code gradle}, {@code .gradle}, and {@code .idea} subtrees as-is.</li>
 *   <li>Rewrites all other {@code .java} files into minimal yet syntactically valid Java "stubs" unless matched by a
 *       file keep rule; class, method and annotation keep rules of {@link KeepRuleEngine} preserve single declarations.</li>
 *   <li>Optionally injects an error type (compile/runtime/test) into a given java file.</li>
 * </ul>
 *
 * <p>Usage example:</p>
 * <pre>{@code
 * StubProject tmpDir = StubGenerator.from("./foo-project")
 *         .to("/tmp")
 *         .keepClass(".*\.Bar")
 *         .injectCompileError("src/main/java/Bar.java")
 *         .keepFile("src/main/resources/**")
 *         .generate();
 * }</pre>
 */
public class StubGenerator {

    private String projectPath = "";
    private String projectName = "";
    // Map of absolute file path -> error statement to inject.
    private Map<String, String> errorInjectedFiles = new HashMap<>();
    // Explicit entry points; not used during generation.
    private List<Path> entryPoints = new ArrayList<>();
    // Output directory for generation (created via Files.createTempDirectory or user-specified via {@link #to(String)}).
    private Path tmpPath = null;
    // Engine implementing keep/pass-through rules for files, classes, methods, annotations, imports, etc.
    private final KeepRuleEngine rules = new KeepRuleEngine();

    private StubGenerator(String projectPath) {
        this.projectPath = projectPath;
        // The name is the last path element, so "./foo-project" and "foo-project/" give
        // "foo-project". It names the output subfolder and the temp directory prefix.
        this.projectName = Path.of(projectPath).getFileName().toString();
    }

    /**
     * Creates a new {@code StubGenerator} for the given source project path.
     *
     * @param projectPath path to the original project root directory (as a string path)
     * @return new generator instance
     */
    public static StubGenerator from(String projectPath) {
        return new StubGenerator(projectPath);
    }

    /**
     * Sets the output base directory in which a subfolder named after the source project
     * ({@code projectName}) will be created. If not called, a temporary directory is used.
     *
     * <p>Guards against the output being placed in the same parent directory as the original project,
     * which could risk accidental overwrite.</p>
     *
     * @param tmpPath base directory where the stub project will be written
     * @return {@code this}
     * @throws IllegalStateException if the resolved output path sits in the same parent directory as the original project
     */
    public StubGenerator to(String tmpPath) {
        Path resolvedPath = Path.of(tmpPath).resolve(projectName);
        Path originalPath = Path.of(projectPath).toAbsolutePath().normalize();
        Path parentOfOutput = resolvedPath.toAbsolutePath().normalize().getParent();
        // This compares parents, not the paths themselves. With the project at "/work/foo",
        // to("/work") resolves to "/work/foo", whose parent "/work" equals the project's parent,
        // so it throws. A relative argument is resolved against the working directory first.
        if (parentOfOutput != null && parentOfOutput.equals(originalPath.getParent())) {
            throw new IllegalStateException(
                    "The output destination is in the same directory hierarchy as the original project, risking overwrite: " + resolvedPath);
        }
        // Stored as given, neither absolute nor normalized; generate deletes whatever already
        // exists here.
        this.tmpPath = resolvedPath;
        return this;
    }

    /**
     * Marks an error to be injected into the given file (relative to the original project). Generates a syntax error (e.g., "this is invalid syntax")
     * Intended to be used for exactly one file per call.
     *
     * @param filePath relative path (from original project root) to inject the error into
     * @return {@code this}
     */
    public StubGenerator injectCompileError(String filePath) {
        // The key must equal the string the walk in copyProjectStructure builds for the file:
        // projectPath joined with the relative path, not normalized. A filePath containing "./" or
        // ".." never matches. A later inject call for the same file replaces the earlier error.
        this.errorInjectedFiles.put(Paths.get(projectPath).resolve(filePath).toAbsolutePath().toString(), "this is invalid syntax");
        return this;
    }

    /**
     * Marks an error to be injected into the given file (relative to the original project). Generates a runtime error
     * Intended to be used for exactly one file per call.
     *
     * @param filePath relative path (from original project root) to inject the error into
     * @return {@code this}
     */
    public StubGenerator injectRuntimeError(String filePath) {
        // No trailing semicolon is needed; generateStubContent appends one.
        this.errorInjectedFiles.put(
                Paths.get(projectPath).resolve(filePath).toAbsolutePath().toString(),
                "throw new RuntimeException(\"Injected runtime error\")"
        );
        return this;
    }

    /**
     * Marks an error to be injected into the given file (relative to the original project). Generates an assertion error
     * The injected method {@code public void __injectedError()} receives the {@code @Test} annotation
     * Intended to be used for exactly one file per call.
     *
     * @param filePath relative path (from original project root) to inject the error into
     * @return {@code this}
     */
    public StubGenerator injectTestFailure(String filePath) {
        // The message must keep the word "Assertion", since generateStubContent adds @Test to the
        // injected method only when it finds that text.
        this.errorInjectedFiles.put(
                Paths.get(projectPath).resolve(filePath).toAbsolutePath().toString(),
                "throw new AssertionError(\"Injected assertion error\")"
        );
        return this;
    }

    // === Keep-rule portals: pass-through of designated targets ===
    /**
     * Keep files matching the given glob.
     *
     * @param glob glob pattern (relative to original project root)
     * @return {@code this}
     */
    public StubGenerator keepFile(String glob) {
        this.rules.addFileRule(glob);
        return this;
    }

    /**
     * Keep class/interface (top-level or nested) by FQN regex.
     *
     * @param regexFqn regex applied to fully-qualified name
     * @return {@code this}
     */
    public StubGenerator keepClass(String regexFqn) {
        this.rules.addClassRule(regexFqn);
        return this;
    }

    /**
     * Keep methods by "TypeSimpleName::method" regex.
     *
     * @param regexSig regex matched against method signature token
     * @return {@code this}
     */
    public StubGenerator keepMethod(String regexSig) {
        this.rules.addMethodRule(regexSig);
        return this;
    }

    /**
     * Keep declarations (types/methods) carrying a given annotation (by name).
     *
     * @param annoSimpleName annotation simple name (e.g., {@code Deprecated})
     * @return {@code this}
     */
    public StubGenerator keepAnnotation(String annoSimpleName) {
        this.rules.addAnnotationRule(annoSimpleName);
        return this;
    }

    /**
     * Keep imports matching the given name.
     *
     * @param importName import name (e.g., {@code java.util.Map})
     * @return {@code this}
     */
    public StubGenerator keepImport(String importName) {
        this.rules.addImportRule(importName);
        return this;
    }


    /**
     * Generates the stub project to a temporary directory (or user-provided one from {@link #to(String)}) and returns the result.
     * Walks the original project structure, copying non-Java files and generating Java stubs where applicable.
     * I/O failures are reported on standard error.
     *
     * @return StubProject pointing to the generated root directory
     */
    public StubProject generate() {
        Path sourceDir = Paths.get(projectPath);

        try {
            if (tmpPath == null) {
                // A fresh directory under the system temp location whose name begins with
                // projectName.
                this.tmpPath = Files.createTempDirectory(projectName);
            } else {
                // Existing output is removed before copying, so files from an earlier run never
                // survive.
                deleteDirectory(tmpPath);
                Files.createDirectories(tmpPath);
            }
            copyProjectStructure(sourceDir, tmpPath);
        } catch (IOException e) {
            // Only IOExceptions thrown directly here are reported. Per-file failures leave the
            // walk as UncheckedIOException and parse failures as RuntimeException, and both reach
            // the caller.
            System.err.println("Failed to create stub project");
        }

        // The path is returned even when copying stopped early, so the directory may be partly
        // filled.
        return new StubProject(tmpPath);
    }

    /**
     * Copies the directory structure from the source to the target project path, transforming Java files into stubs.
     * Non-Java files, and directories are copied as-is.
     *
     * <p>Exclusions:</p>
     * <ul>
     *   <li>Any path located in a {@code build/} directory whose parent directory contains a build script
     *       (i.e., {@code build.gradle} or {@code build.gradle.kts}).</li>
     * </ul>
     * <p>Java files in the subtrees {@code buildSrc}, {@code gradle}, {@code .gradle}, {@code .idea} are copied as-is.</p>
     *
     * @param sourceDir source project's root directory
     * @param targetDir temporary directory where processed files will be written
     * @throws IOException if any I/O operation fails during copying or transformation
     */
    private void copyProjectStructure(Path sourceDir, Path targetDir) throws IOException {
        // Precompute all directories that directly contain a Gradle build script.
        // Any "build" subtree under a directory present in this set will be skipped.
        Set<Path> buildScriptDirs = collectBuildScriptDirs(sourceDir);
        // Files.walk visits a directory before its contents, so createDirectories always runs
        // before any file is written into it. The root arrives with an empty relative path and
        // maps to targetDir.
        try (Stream<Path> paths = Files.walk(sourceDir)) {
            paths.forEach(source -> {
                try {
                    Path relativePath = sourceDir.relativize(source);
                    Path target = targetDir.resolve(relativePath.toString());

                    // Skip any path that is located under a "build/" directory next to a Gradle script.
                    // This excludes generated/compiled artifacts but still respects the "everything else" copy rule.
                    if (isInBuildDirWithBuildScript(source, buildScriptDirs)) {
                        // Skipping a directory does not prune the walk. Each entry inside it is
                        // tested again and skipped because its path also contains the build
                        // segment.
                        return; // skip processing this entry
                    }

                    // Recreate directory structure
                    if (Files.isDirectory(source)) {
                        Files.createDirectories(target);
                        return;
                    }

                    // Copy file if matches any "pass-through" rule (e.g., resources, build scripts, etc.)
                    if (rules.keepFile(relativePath)) {
                        // File keep rules take precedence over stubbing and over error injection.
                        // A kept Java file is copied verbatim, and any error registered for it is
                        // ignored.
                        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                        return;
                    }

                    // Non-Java files: copy as-is (preserve structure and content)
                    // Java files: generate a stub (skeleton) instead of copying the original code
                    if (source.toString().endsWith(".java")
                            && !source.toAbsolutePath().toString().contains(File.separator + "buildSrc" + File.separator)
                            && !source.toAbsolutePath().startsWith(sourceDir.resolve("gradle").toAbsolutePath())
                            && !source.toAbsolutePath().startsWith(sourceDir.resolve(".gradle").toAbsolutePath())
                            && !source.toAbsolutePath().startsWith(sourceDir.resolve(".idea").toAbsolutePath())
                    ) {
                        // Delegate to a parser-based transformer that:
                        // - removes fields and non-kept methods, empties main and test methods
                        // - removes unnecessary imports
                        // - optionally injects an error into the designated file
                        String absPath = source.toAbsolutePath().toString();
                        // null when no error was registered for this file.
                        String injectedError = errorInjectedFiles.get(absPath);
                        String stubContent = generateStubContent(source, injectedError);
                        Files.writeString(target, stubContent);
                    } else {
                        // Reached for non-Java files and for Java files with a buildSrc segment
                        // anywhere in the absolute path, including above the project root. Java
                        // files under gradle, .gradle or .idea directly below the project root
                        // also land here.
                        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    // forEach cannot throw checked exceptions, so the failure is wrapped and ends
                    // the walk.
                    throw new UncheckedIOException(e);
                }
            });
        }
    }

    /**
     * Collects the set of directories that directly contain a Gradle build script ({@code build.gradle} or {@code build.gradle.kts}).
     * These directories are later used to identify and exclude the corresponding {@code build/} subtrees from copying/processing.
     *
     * <p>Note: A directory must contain the build script <em>directly</em> to be considered.</p>
     *
     * @param sourceDir source project's root directory
     * @return a set of absolute paths that contain a Gradle build script
     * @throws IOException if walking the directory fails
     */
    private Set<Path> collectBuildScriptDirs(Path sourceDir) throws IOException {
        // Holds absolute but unnormalized paths. isInBuildDirWithBuildScript rebuilds its
        // candidates from toAbsolutePath strings the same way, so both sides must keep that form
        // to compare equal.
        Set<Path> buildScriptDirs = new HashSet<>();
        try (Stream<Path> paths = Files.walk(sourceDir)) {
            paths.forEach(path -> {
                if (Files.isRegularFile(path) &&
                        (path.getFileName().toString().equals("build.gradle") ||
                                path.getFileName().toString().equals("build.gradle.kts"))) {
                    buildScriptDirs.add(path.toAbsolutePath().getParent());
                }
            });
        }
        return buildScriptDirs;
    }

    /**
     * Determines whether the given {@code source} path is within a {@code build/} directory whose parent
     * directory contains a Gradle build script (i.e., a path present in {@code buildScriptDirs}).
     *
     * @param source           the current file or directory being visited
     * @param buildScriptDirs  the set of directories that directly contain a Gradle build script
     * @return {@code true} if the path should be skipped (not copied/processed), otherwise {@code false}
     */
    private boolean isInBuildDirWithBuildScript(Path source, Set<Path> buildScriptDirs) {
        String pathStr = source.toAbsolutePath().toString();
        // Each build segment of the absolute path is tested. For "/w/app/build/tmp/X.class" the
        // prefix "/w/app" decides, and the entry is skipped when that directory holds a build
        // script.
        int buildIndex = pathStr.indexOf(File.separator + "build" + File.separator);
        while (buildIndex != -1) {
            String projectDirStr = pathStr.substring(0, buildIndex);
            Path projectDir = Paths.get(projectDirStr);
            if (buildScriptDirs.contains(projectDir)) {
                return true;
            }
            buildIndex = pathStr.indexOf(File.separator + "build" + File.separator, buildIndex + 1);
        }
        if (pathStr.endsWith(File.separator + "build")) {
            Path projectDir = source.toAbsolutePath().getParent();
            return buildScriptDirs.contains(projectDir);
        } else {
            return false;
        }
    }

    /**
     * Recursively deletes a directory and all of its contents if it exists;
     * does nothing if it does not exist.
     *
     * @param dir directory to delete
     * @throws IOException if I/O error occurs during deletion
     */
    private void deleteDirectory(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                // Reverse lexical order puts every child before its parent, so directories are
                // empty when deleted. Failed deletes are ignored, and a directory left non-empty
                // makes deleteIfExists throw.
                paths.sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(File::delete);
            }
            Files.deleteIfExists(dir);
        }
    }

    /**
     * Parses a Java source file into a skeletal version that contains only necessary structural information.
     * Fields and non-kept methods are removed, main and test method bodies are emptied, Javadoc is not printed,
     * and imports are filtered.
     * Optionally injects an error statement (compile-time, runtime or assertion) if an error is provided.
     *
     * @param sourceFile source java file
     * @param injectedError error statement to inject (if provided)
     * @return transformed java source content as a string
     * @throws IOException if reading content fails
     */
    private String generateStubContent(Path sourceFile, @Nullable String injectedError) throws IOException {
        final String originalContent = Files.readString(sourceFile);

        // Parse original Java source to AST
        ParserConfiguration config = new ParserConfiguration()
                .setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_21); // configure to use version 21
        JavaParser parser = new JavaParser(config);

        // A file with syntax errors stops the whole generation with this exception.
        CompilationUnit cu = parser.parse(originalContent).getResult()
                .orElseThrow(() -> new RuntimeException("Parse error in " + sourceFile));

        // Clear annotations/comments at package level
        cu.getPackageDeclaration().ifPresent(pd -> {
            // Package annotations are dropped so their imports can be filtered out below.
            pd.getAnnotations().clear();
            pd.removeComment();
        });

        // findAll also returns nested and local types, outer before inner. Each declaration is
        // tested against the rules on its own, so keeping an outer class does not keep a nested
        // class unless that one matches too.
        cu.findAll(ClassOrInterfaceDeclaration.class).forEach(decl -> {
            if (decl.isInterface()) {
                processInterface(decl);   // still neutralize signatures
            } else {
                processClass(decl);
            }
        });

        // Process annotations, enums, and records
        cu.findAll(AnnotationDeclaration.class).forEach(this::processAnnotation);
        // Each kind is collected across the whole unit, nested ones included, so types nested
        // inside another kind are still pruned.
        cu.findAll(EnumDeclaration.class).forEach(this::processEnum);
        cu.findAll(RecordDeclaration.class).forEach(this::processRecord);

        // Inject error if needed
        if (injectedError != null) {
            // Injection runs before import filtering, so a @Test added here counts as a test
            // method and keeps the test imports.
            MethodDeclaration injected = new MethodDeclaration();
            injected.setModifiers(Modifier.Keyword.PUBLIC);
            injected.setType("void");
            injected.setName("__injectedError");

            BlockStmt body = new BlockStmt();
            // The text is printed as given, not parsed, so the compile error's invalid syntax
            // survives. The printer adds the semicolon, so the texts omit it.
            body.addStatement(new ExpressionStmt(new NameExpr(injectedError.replaceFirst(";$", ""))));
            injected.setBody(body);

            if (injectedError.contains("Assertion")) {
                injected.addAnnotation("Test");
            }

            // The method goes into the first class or interface in document order. A file holding
            // only enums, records or annotation types receives no injected method.
            cu.findFirst(ClassOrInterfaceDeclaration.class).ifPresent(cls -> cls.addMember(injected));
        }

        // If there are no test methods, keep only the imports accepted by KeepRuleEngine::keepImport
        boolean hasTest = cu.findAll(MethodDeclaration.class).stream().anyMatch(this::isTestMethod);
        // Without any test method, only rule-kept imports remain.
        if (!hasTest) {
            // Keep only imports kept by the rules
            List<ImportDeclaration> keptImports = cu.getImports().stream()
                    .filter(imp -> rules.keepImport(imp.getNameAsString()))
                    .collect(Collectors.toList());
            cu.setImports(NodeList.nodeList(keptImports));
        }
        else {
            // Collect all simple names used by annotations in this CU
            Set<String> usedSimpleNames = cu.findAll(AnnotationExpr.class).stream().map(a -> a.getName().getIdentifier()).collect(Collectors.toSet());
            List<ImportDeclaration> filteredImports = cu.getImports().stream().filter(imp -> {
                String importName = imp.getNameAsString();
                if (rules.keepImport(importName)) {
                    return true;
                }
                if (imp.isAsterisk()) {
                    // Wildcards: keep JUnit only; if Test is used in this CU
                    return importName.contains("junit") && usedSimpleNames.contains("Test");
                } else {
                    // Only annotation names are consulted; a single-type import is kept when its
                    // last segment is one of them.
                    String simpleName = imp.getName().getIdentifier();
                    return usedSimpleNames.contains(simpleName);
                }
            }).sorted(Comparator.comparing(imp -> imp.getName().asString())).collect(Collectors.toList());

            // Test-bearing units get imports sorted by full name; the other branch keeps source
            // order.
            cu.setImports(NodeList.nodeList(filteredImports));
        }

        // Pretty-print: normalize names/shapes only; preserve original order
        Indentation.IndentType indentType = detectIndentType(originalContent);
        // Tabs are printed one per level, spaces four per level.
        PrettyPrinterConfiguration cfg = new PrettyPrinterConfiguration();
        cfg.setIndentType(indentType);
        if (indentType == Indentation.IndentType.TABS) {
            cfg.setIndentSize(1);
        } else {
            cfg.setIndentSize(4);
        }
        cfg.setPrintComments(true);
        // Ordinary comments are kept but Javadoc is not.
        cfg.setPrintJavadoc(false);
        PrettyPrinter printer = new PrettyPrinter(cfg);
        String result = printer.print(cu);
        // Normalize empty bodies formatting
        result = result.replaceAll("\\{\\s*\\}", "{}");
        // Collapse overly large blank regions to at most two consecutive newlines (avoid mega gaps)
        // i.e., replace 3+ consecutive newlines with 2 newlines
        result = result.replaceAll("(?m)(\\r?\\n){3,}", "$1$1");
        // Strip trailing whitespace from every line and normalize line endings
        result = Arrays.stream(result.split("\\r?\\n"))
                .map(String::stripTrailing)
                .collect(Collectors.joining("\n"));
        // Ensure trailing newline at EOF
        if (!result.endsWith("\n")) {
            // Restores the single newline that the split removed.
            result = result + "\n";
        }
        return result;
    }

    // === Declaration processors ===
    /**
     * Processes a class or nested class.
     * It retains only essential structure and tries to preserve JUnit tests if allowed by filters.
     */
    private void processClass(ClassOrInterfaceDeclaration cd) {

        // Falls back to the simple name when no fully qualified name exists, as for local classes.
        // Nested types use dots, e.g. "com.x.Outer.Inner".
        String fqn = cd.getFullyQualifiedName().orElse(cd.getNameAsString());
        if (rules.keepClass(fqn) || rules.keepAnnotated(cd))
            return;
        // sealed and non-sealed are removed because extends, implements and permits are cleared
        // below. A sealed type without subtypes, or a non-sealed type without a sealed parent,
        // would not compile.
        cd.getModifiers().removeIf(mod ->
                mod.getKeyword() == Modifier.Keyword.SEALED
                        || mod.getKeyword() == Modifier.Keyword.NON_SEALED);
        cd.getExtendedTypes().clear();
        cd.getImplementedTypes().clear();
        cd.getPermittedTypes().clear();
        cd.getTypeParameters().clear();
        // Annotations go too, so their imports can be filtered away.
        cd.getAnnotations().clear();
        processClassBodyDeclaration(cd);
    }

    /**
     * Interfaces have no implements clause; otherwise they are pruned like classes.
     */
    private void processInterface(ClassOrInterfaceDeclaration id) {
        String fqn = id.getFullyQualifiedName().orElse(id.getNameAsString());
        if (rules.keepClass(fqn) || rules.keepAnnotated(id))
            return;
        id.getAnnotations().clear();
        id.getModifiers().removeIf(mod ->
                mod.getKeyword() == Modifier.Keyword.SEALED
                        || mod.getKeyword() == Modifier.Keyword.NON_SEALED);
        id.getTypeParameters().clear();
        id.getExtendedTypes().clear();
        id.getPermittedTypes().clear();
        processClassBodyDeclaration(id);
    }

    /**
     * Processes an annotation declaration.
     * Its annotation members are removed; nested types are kept.
     */
    private void processAnnotation(AnnotationDeclaration ad) {
        String fqn = ad.getFullyQualifiedName().orElse(ad.getNameAsString());
        if (rules.keepClass(fqn) || rules.keepAnnotated(ad))
            return;
        ad.getAnnotations().clear();
        ad.getModifiers().removeIf(mod ->
                mod.getKeyword() == Modifier.Keyword.SEALED
                        || mod.getKeyword() == Modifier.Keyword.NON_SEALED);
        // Annotation elements fall under "everything else" in the member filter and are removed.
        processClassBodyDeclaration(ad);
    }

    /**
     * Processes an enum declaration.
     * If enum constants have class bodies, they are also processed recursively.
     */
    private void processEnum(EnumDeclaration ed) {
        String fqn = ed.getFullyQualifiedName().orElse(ed.getNameAsString());
        if (rules.keepClass(fqn) || rules.keepAnnotated(ed))
            return;
        ed.getAnnotations().clear();
        ed.getModifiers().removeIf(mod ->
                mod.getKeyword() == Modifier.Keyword.SEALED
                        || mod.getKeyword() == Modifier.Keyword.NON_SEALED);
        ed.getImplementedTypes().clear();
        // Handle enum constants with class bodies
        boolean hasClassBody = ed.getEntries().stream().anyMatch(entry -> !entry.getClassBody().isEmpty());
        if (hasClassBody) {
            ed.getEntries().forEach(entry -> {
                entry.getAnnotations().clear();
                entry.getArguments().clear();
                // Uses the NodeList overload, which applies no keep rules, so only main and test
                // methods survive inside constant bodies.
                processClassBodyDeclaration(entry.getClassBody());
            });
        } else {
            ed.getEntries().clear();
        }
        processClassBodyDeclaration(ed);
    }

    /**
     * Processes a record declaration.
     * Record components, annotations, implemented types and type parameters are removed;
     * the body is pruned like a class body.
     */
    private void processRecord(RecordDeclaration rd) {
        String fqn = rd.getFullyQualifiedName().orElse(rd.getNameAsString());
        if (rules.keepClass(fqn) || rules.keepAnnotated(rd))
            return;
        rd.getAnnotations().clear();
        rd.getModifiers().removeIf(mod ->
                mod.getKeyword() == Modifier.Keyword.SEALED
                        || mod.getKeyword() == Modifier.Keyword.NON_SEALED);
        // Removing components leaves an empty record header such as "record R()".
        rd.setParameters(new NodeList<>());
        rd.getImplementedTypes().clear();
        rd.getTypeParameters().clear();
        processClassBodyDeclaration(rd);
    }

    /**
     * Prunes the members of a class/interface/enum/record/annotation body, keeping only:
     * - methods kept by rules (by signature or annotation)
     * - main methods (emptied) and test methods (turned into plain @Test methods)
     * - nested types
     * - removing everything else
     */
    private void processClassBodyDeclaration(NodeWithMembers<?> type) {
        // One-pass filtering of members
        type.getMembers().removeIf(member -> {
            if (member instanceof MethodDeclaration m) {
                // Method keep regexes see only the simple type name and method name, e.g.
                // "Bar::run", with no parameter types, so all overloads share one token.
                String sig = type.getNameAsString() + "::" + m.getNameAsString();
                // Rules are checked first, so a kept main or test method keeps its original body
                // and annotations.
                if (rules.keepMethod(sig) || rules.keepAnnotated(m)) {
                    return false; // keep
                } else if (isMainMethod(m)) {
                    // Reduce main body to nothing, strip annotations/parameter modifiers/throws
                    m.setBody(new BlockStmt(new NodeList<>()));
                    m.getAnnotations().clear();
                    m.getThrownExceptions().clear();
                    m.getParameters().forEach(p -> {
                        p.getAnnotations().clear();
                        p.getModifiers().clear();
                    });
                    return false; // keep sanitized main
                } else if (isTestMethod(m)) {
                    retargetToPlainTest(m);
                    return false; // keep (now a plain @Test)
                } else {
                    return true; // remove
                }
            } else if (member instanceof ClassOrInterfaceDeclaration
                    || member instanceof EnumDeclaration
                    || member instanceof RecordDeclaration
                    || member instanceof AnnotationDeclaration) {
                return false; // keep nested types
            } else {
                return true; // remove everything else
            }
        });
    }

    /** Detects `public static void main(String[])` or `(String...)` */
    private boolean isMainMethod(MethodDeclaration m) {
        if (!m.getNameAsString().equals("main")) return false;
        if (!(m.isPublic() && m.isStatic())) return false;
        if (!m.getType().isVoidType()) return false;

        if (m.getParameters().size() != 1) return false;
        Parameter p = m.getParameter(0);
        Type t = p.getType();

        // Only the simple spelling "String" matches, so "java.lang.String[]" or a parameterless
        // main is not treated as main.
        boolean isArray = t.isArrayType() && t.asArrayType().getComponentType().asString().equals("String");
        // For "String... args" the parser reports the element type with the varargs flag, not an
        // array type.
        boolean isVarargs = p.isVarArgs() && t.asString().equals("String");
        return isArray || isVarargs;
    }

    /**
     * Returns true if the method has a JUnit @Test or @ParameterizedTest annotation.
     */
    private boolean isTestMethod(MethodDeclaration method) {
        // Names are compared as written in source, simple or fully qualified as listed; other
        // spellings are not recognized.
        return method.getAnnotations().stream()
                .map(a -> a.getName().asString())
                .anyMatch(n -> n.equals("Test")
                        || n.equals("org.junit.Test")
                        || n.equals("org.junit.jupiter.api.Test")
                        || n.equals("ParameterizedTest")
                        || n.equals("org.junit.jupiter.params.ParameterizedTest"));
    }

    private Indentation.IndentType detectIndentType(String content) {
        String[] lines = content.split("\\r?\\n");
        int tabCount = 0, spaceCount = 0;

        // Only the first ten lines indented by a tab or four spaces are sampled. Lines indented by
        // fewer spaces count toward neither.
        for (String line : lines) {
            if (line.startsWith("\t")) {
                tabCount++;
            } else if (line.startsWith("    ")) { // 4 spaces ~ indent
                spaceCount++;
            }
            if (tabCount + spaceCount >= 10) {
                break;
            }
        }

        if (tabCount == 0 && spaceCount == 0) {
            return Indentation.IndentType.TABS; // fallback
        }
        // Ties go to tabs.
        return tabCount >= spaceCount ? Indentation.IndentType.TABS : Indentation.IndentType.SPACES;
    }

    /**
     * Used for enum constant bodies; unlike the NodeWithMembers version it applies no keep rules.
     */
    private void processClassBodyDeclaration(NodeList<BodyDeclaration<?>> members) {
        members.removeIf(bd -> {
            if (bd instanceof MethodDeclaration m) {
                if (isMainMethod(m)) {
                    m.setBody(new BlockStmt(new NodeList<>()));
                    m.getAnnotations().clear();
                    m.getThrownExceptions().clear();
                    m.getParameters().forEach(p -> { p.getAnnotations().clear(); p.getModifiers().clear(); });
                    return false; // keep sanitized main
                }
                if (isTestMethod(m)) {
                    retargetToPlainTest(m);
                    return false; // keep (now a plain @Test)
                }
                return true; // drop other methods
            }
            // keep nested types
            if (bd instanceof ClassOrInterfaceDeclaration
                    || bd instanceof EnumDeclaration
                    || bd instanceof RecordDeclaration
                    || bd instanceof AnnotationDeclaration) {
                return false;
            }
            return true; // drop fields, initializers, etc.
        });
    }

    /* === Test shaping helpers === */

    private static boolean hasImportEq(CompilationUnit cu, String qname) {
        return cu.getImports().stream().anyMatch(i -> i.getNameAsString().equals(qname));
    }

    private static void addImportOnce(CompilationUnit cu, String qname) {
        // Avoids a duplicate import when several test methods in one unit are retargeted.
        if (!hasImportEq(cu, qname)) cu.addImport(qname);
    }

    private static boolean isAnnoNamed(AnnotationExpr a, String... names) {
        String s = a.getName().asString();
        for (String n : names) if (s.equals(n)) return true;
        return false;
    }

    private static boolean hasParameterizedTest(MethodDeclaration m) {
        return m.getAnnotations().stream()
                .anyMatch(a -> isAnnoNamed(a, "ParameterizedTest", "org.junit.jupiter.params.ParameterizedTest"));
    }

    private static boolean isJupiterParamsCU(CompilationUnit cu) {
        return cu.getImports().stream()
                .anyMatch(i -> i.getNameAsString().startsWith("org.junit.jupiter.params."));
    }

    private void retargetToPlainTest(MethodDeclaration m) {
        // Detect before we strip annotations
        boolean wasParam = hasParameterizedTest(m);

        // Make it a plain @Test
        m.getAnnotations().clear();
        // A marker annotation named simply "Test"; the import chosen below decides which Test it
        // resolves to.
        m.addAnnotation(new MarkerAnnotationExpr("Test"));

        // Fix imports to match the annotation we just added
        m.findCompilationUnit().ifPresent(cu -> {
            // Imports change only for parameterized tests or units importing Jupiter params. A
            // JUnit 4 unit keeps its org.junit.Test import.
            if (wasParam || isJupiterParamsCU(cu)) {
                boolean hasJupiterTest = hasImportEq(cu, "org.junit.jupiter.api.Test");
                boolean hasJunit4Test  = hasImportEq(cu, "org.junit.Test");

                if (!hasJupiterTest) {
                    if (hasJunit4Test) {
                        // Dropping the JUnit 4 import avoids two imports named Test, which would
                        // not compile.
                        cu.getImports().removeIf(i -> i.getNameAsString().equals("org.junit.Test"));
                    }
                    addImportOnce(cu, "org.junit.jupiter.api.Test");
                }
                // Clean up params imports (ParameterizedTest/ValueSource/FieldSource no longer used)
                cu.getImports().removeIf(i -> i.getNameAsString().startsWith("org.junit.jupiter.params."));
            }
        });

        // This replaces all modifiers, so static, private and the like are dropped; default stays,
        // as an interface method with a body needs it. A public void instance method is valid for
        // both JUnit 4 and Jupiter.
        boolean wasDefault = m.isDefault();
        m.setModifiers(Modifier.Keyword.PUBLIC);
        m.setDefault(wasDefault);
        m.setType("void");
        // Parameters go because their parameterized sources are removed, and the emptied body
        // references none of them.
        m.getParameters().clear();
        m.getTypeParameters().clear();
        m.getThrownExceptions().clear();
        m.setBody(new BlockStmt(new NodeList<>()));
    }

}
