/*
 * Static helpers for an export. buildExportPath makes the destination folder from a base path and
 * a sanitized part name. The is-methods sort input files by their extension, and
 * writeSummaryReport writes a text summary into the folder the report names.
 */
package com.example.EmlReader.utility;

import com.example.EmlReader.dto.BackupReport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

public class ExportUtility {

    private static final int MAX_NAME_LENGTH = 120;

    /** base/sanitized part name, created; with unique an existing folder gets _1, _2… instead. */
    public static String buildExportPath(String base, String partName, boolean unique) {
        String path = base + File.separator + sanitizeFileName(partName);
        String candidate = path;
        // With unique set, it tries Backup, then Backup_1, Backup_2 and so on, until a path does
        // not exist. Without unique the loop never runs, and an existing folder is reused.
        for (int i = 1; unique && new File(candidate).exists(); i++) {
            candidate = path + "_" + i;
        }
        // Creates the folder together with any missing parents.
        makeDirs(candidate);
        return candidate;
    }

    public static boolean isMboxFile(File file) {
        // Requires a regular file, so a directory named archive.mbox is refused. The name test
        // ignores case, so Archive.MBX passes.
        return file.isFile() && hasExtension(file, ".mbox", ".mbx");
    }

    public static boolean isEmailFile(File file) {
        // Only the name is checked, so the file need not exist.
        return hasExtension(file, ".eml", ".msg");
    }

    private static boolean hasExtension(File file, String... extensions) {
        String name = file.getName().toLowerCase();
        for (String extension : extensions) {
            if (name.endsWith(extension)) return true;
        }
        return false;
    }

    /** Writes a small summary of the conversion into its export folder. */
    public static void writeSummaryReport(BackupReport report, String format) throws IOException {
        String text = "Format: " + format + System.lineSeparator()
                + "Total: " + report.getTotal() + System.lineSeparator()
                + "Converted: " + report.getSuccess() + System.lineSeparator()
                + "Failed: " + report.getFailed() + System.lineSeparator()
                + "Start: " + Instant.ofEpochMilli(report.getStartTime()) + System.lineSeparator()
                + "End: " + Instant.ofEpochMilli(report.getEndTime()) + System.lineSeparator();
        // The folder named by getOutputPath must already exist. An earlier Summary_Report.txt in
        // it is overwritten.
        Files.writeString(Path.of(report.getOutputPath(), "Summary_Report.txt"), text);
    }

    /** A name that every file system takes: characters illegal on Windows replaced, trimmed, bounded. */
    public static String sanitizeFileName(String name) {
        if (name == null) return "unnamed";
        // Trims first, then replaces every backslash, slash, colon, star, question mark, quote,
        // angle bracket, bar and control character with _. Two spaces, a<b>|"c, a tab and a space
        // therefore become a_b___c, because trim also drops the tab.
        String clean = name.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        // Cut to 120 characters, then trimmed again, so the result can be shorter than 120 when
        // the cut ends in spaces.
        if (clean.length() > MAX_NAME_LENGTH) clean = clean.substring(0, MAX_NAME_LENGTH).trim();
        // A name that was blank or all spaces ends up empty here and becomes unnamed.
        return clean.isEmpty() ? "unnamed" : clean;
    }

    public static void makeDirs(String path) {
        new File(path).mkdirs();
    }
}
