// Stand-in for the hosting platform's log service, which no registry serves: see README.
package com.alibaba.appengine.api.log;

import java.io.FileWriter;
import java.io.IOException;

/**
 * An application log that appends every message to one file.
 */
public class LogService {
    private final String fileName;

    LogService(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Appends the message, as it is, to the log file. The level is not written.
     */
    public synchronized void append(String level, String message) throws IOException {
        try (FileWriter writer = new FileWriter(fileName, true)) {
            writer.write(message);
        }
    }
}
