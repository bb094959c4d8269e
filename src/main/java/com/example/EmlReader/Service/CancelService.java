/*
 * Holds one shared record of a conversion: a cancel flag, the export path, the folder being read,
 * and success and failure counters. BackupController clears it before each convert, sets the flag
 * on cancel, and sends this object back as JSON through its getters, so isCancelBackup appears as
 * cancelBackup. Volatile fields let other request threads see the latest values, and
 * AtomicIntegers keep concurrent increments from being lost.
 */
package com.example.EmlReader.Service;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Service;

/** Progress and cancel state of the running conversion, shared by the request threads. */
@Service
public class CancelService {

    private volatile boolean cancelBackup;
    private volatile String outputPath;
    private volatile String currentFolder;
    private final AtomicInteger success = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();

    /** Resets the state before a new conversion. */
    public void clear() {
        // Every field goes back to its start value, so a cancel left over from earlier does not
        // stop the next run.
        cancelBackup = false;
        outputPath = null;
        currentFolder = null;
        success.set(0);
        failed.set(0);
    }

    public void cancel() { cancelBackup = true; }
    public boolean isCancelBackup() { return cancelBackup; }

    public void incrementSuccess() { success.incrementAndGet(); }
    public void incrementFailed() { failed.incrementAndGet(); }
    public int getSuccess() { return success.get(); }
    public int getFailed() { return failed.get(); }

    public String getOutputPath() { return outputPath; }
    public void setOutputPath(String outputPath) { this.outputPath = outputPath; }
    public String getCurrentFolder() { return currentFolder; }
    public void setCurrentFolder(String currentFolder) { this.currentFolder = currentFolder; }
}
