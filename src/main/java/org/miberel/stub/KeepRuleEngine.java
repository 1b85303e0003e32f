/*
 * Holds keep rules of five kinds and answers whether a file, class, method, annotated node or
 * import matches any of them. Rules are only ever added. Each query is true when at least one rule
 * of its kind matches, so a kind with no rules always answers false.
 */
package org.miberel.stub;

import com.github.javaparser.ast.nodeTypes.NodeWithAnnotations;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

class KeepRuleEngine {

    private final List<PathMatcher>  fileRules   = new ArrayList<>();
    private final List<Pattern> classRules = new ArrayList<>();
    private final List<Pattern> methodRules= new ArrayList<>();
    private final Set <String>       annoRules   = new HashSet<>();  // シンプル名
    private final List<Pattern> importRules = new ArrayList<>();

    /**
     * The glob is matched against the Path given to keepFile exactly as passed, so rules must be
     * relative to the same base as those paths.
     */
    void addFileRule(String glob){
        fileRules.add(FileSystems.getDefault().getPathMatcher("glob:"+glob));
    }
    void addClassRule(String regex){ classRules.add(Pattern.compile(regex)); }
    void addMethodRule(String regex){ methodRules.add(Pattern.compile(regex)); }
    void addAnnotationRule(String simple){ annoRules.add(simple);}

    void addImportRule(String regex) {
        importRules.add(Pattern.compile(regex));
    }

    /* --- 判定 --- */
    boolean keepFile      (Path relative) { return fileRules.stream().anyMatch(m -> m.matches(relative)); }
    /**
     * Uses matches, so a pattern must cover the whole string, not just a substring; the same holds
     * for methods and imports.
     */
    boolean keepClass     (String fqn)    { return classRules.stream().anyMatch(p -> p.matcher(fqn).matches()); }
    boolean keepMethod    (String sig)    { return methodRules.stream().anyMatch(p -> p.matcher(sig).matches()); }
    boolean keepAnnotated (NodeWithAnnotations<?> n){
        return n.getAnnotations().stream()
                .anyMatch(a -> annoRules.contains(a.getName().getIdentifier()));
    }

    boolean keepImport(String importName) {
        return importRules.stream().anyMatch(p -> p.matcher(importName).matches());
    }
}
