/*
 * Stand-in for Vosk's Model (org.vosk), which can't be had here: no registry serves its Chinese
 * model and its JVM package has no Arm library. It checks that the folder holds a model (its "am"
 * folder); the recognition itself is handed on to Debian's pocketsphinx by Recognizer.
 */
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model implements AutoCloseable {
    final String path;

    public Model(String path) throws IOException {
        if (path == null || !new File(path, "am").isDirectory()) {
            throw new IOException("Failed to create a model: no model in " + path);
        }
        this.path = path;
    }

    /**
     * Empty here; Vosk's Model frees its native model on close.
     */
    @Override
    public void close() {
    }
}
