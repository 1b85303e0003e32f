/*
 * Holds the root directory where StubGenerator.generate wrote the stub project.
 */
package org.miberel.stub;

import java.nio.file.Path;

public class StubProject {

    private final Path projectPath;

    public StubProject(Path projectPath) {
        this.projectPath = projectPath;
    }

    public Path getPath() {
        return projectPath;
    }

}
