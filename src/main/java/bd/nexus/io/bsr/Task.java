/*
 * Base class for named command-line tasks. Each subclass passes its name to the constructor and
 * implements run on the raw argument array, whose first element should be that name, as checked by
 * checkTaskName. readOrganismInfo loads an organism's chromosome list from its cytoband file and
 * wraps any IOException in CompletionException.
 */
package bd.nexus.io.bsr;

import bd.domainentities.core.SimpleOrganismInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

abstract class Task {

    private final String name;

    Task(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    abstract void run(String[] args);

    void checkTaskName(String taskName) {

        if (!taskName.equals(name)) {
            String msg = "Task name mismatch (" + taskName + " != " + name + ")";
            throw new IllegalArgumentException(msg);
        }
    }

    OrganismInfo readOrganismInfo(Path organismsDirectory, String speciesName, String buildName) {

        // Path layout is organismsDirectory/speciesName/buildName/cytoband.txt.
        File cytobandFile =
                organismsDirectory
                        .resolve(speciesName)
                        .resolve(buildName)
                        .resolve("cytoband.txt")
                        .toFile();

        try {
            return new SimpleOrganismInfo(speciesName, buildName, ChromosomeInfo.loadChromosomeInfo(cytobandFile));
        } catch (IOException e) {
            String msg = "Unable to read organism info (" + cytobandFile + "): " + e.getMessage();
            throw new CompletionException(msg);
        }
    }
}
