/*
 * Writes timestamped debug lines to a file in the plugin's debug-logs folder, one file per session
 * named after its start time. The constructor creates the folder and opens the file. write appends
 * and flushes each line, close ends the session, and cleanupLogs deletes the other .log files.
 */
package org.synolix.gRtpZone.managers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import org.synolix.gRtpZone.GRtpZone;

public class FileLogger {

    private final GRtpZone plugin;
    private final File logFolder;
    private File currentLogFile;
    private BufferedWriter writer;
    /**
     * The file-name pattern uses hyphens and underscores, so the names contain no colons.
     */
    private final SimpleDateFormat fileTimestampFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    private final SimpleDateFormat logTimestampFormat = new SimpleDateFormat("HH:mm:ss");

    public FileLogger(final GRtpZone plugin) {
        this.plugin = plugin;
        this.logFolder = new File(plugin.getDataFolder(), "debug-logs");
        if (!logFolder.exists()) {
            logFolder.mkdirs();
        }
        rotateLogFile();
    }

    /**
     * Closes any earlier writer and opens a new file in append mode. If opening fails in the
     * constructor, writer stays null, so every later write returns at once.
     */
    private void rotateLogFile() {
        if (writer != null) {
            try {
                writer.close();
            } catch (final IOException ignored) {
            }
        }

        final String fileName = fileTimestampFormat.format(new Date()) + ".log";
        currentLogFile = new File(logFolder, fileName);
        try {
            writer = new BufferedWriter(new FileWriter(currentLogFile, true));
            write("--- Starting New Debug Session ---");
            write("Plugin Version: " + plugin.getDescription().getVersion());
        } catch (final IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not initialize debug log file!", e);
        }
    }

    /**
     * Does nothing after close or after a failed open; flushing every line keeps the file current.
     */
    public void write(final String message) {
        if (writer == null) {
            return;
        }
        try {
            final String timestamp = logTimestampFormat.format(new Date());
            writer.write("[" + timestamp + "] " + message);
            writer.newLine();
            writer.flush(); // Flush after every line
        } catch (final IOException e) {
            // Write errors are ignored
        }
    }

    /**
     * Writes the closing marker before closing, and nulls the writer so that repeated close calls
     * and later writes do nothing.
     */
    public void close() {
        if (writer != null) {
            try {
                write("--- Closing Debug Session ---");
                writer.close();
                writer = null;
            } catch (final IOException ignored) {
            }
        }
    }

    /**
     * Returns the number of files deleted, or 0 when the folder cannot be listed; a file that
     * fails to delete is not counted.
     */
    public int cleanupLogs() {
        final File[] files = logFolder.listFiles((dir, name) -> name.endsWith(".log"));
        if (files == null) {
            return 0;
        }

        int deletedCount = 0;
        for (final File file : files) {
            // Files are compared by absolute path, so the open session file is never deleted.
            if (currentLogFile != null && file.getAbsolutePath().equals(currentLogFile.getAbsolutePath())) {
                continue;
            }

            if (file.delete()) {
                deletedCount++;
            }
        }
        return deletedCount;
    }

}
