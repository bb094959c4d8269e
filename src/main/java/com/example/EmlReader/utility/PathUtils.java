package com.example.EmlReader.utility;

import java.io.File;

/** Absolute paths, given the \\?\ prefix on Windows where they are too long for its path limit. */
public class PathUtils {

    private static final boolean WINDOWS = File.separatorChar == '\\';
    private static final int MAX_PATH = 260;

    public static String getLongPath(File file) {
        return ensureLongPath(file.getAbsolutePath());
    }

    public static String ensureLongPath(String path) {
        String absolute = new File(path).getAbsolutePath();
        if (!WINDOWS || absolute.length() < MAX_PATH || absolute.startsWith("\\\\?\\")) return absolute;
        return absolute.startsWith("\\\\") ? "\\\\?\\UNC\\" + absolute.substring(2) : "\\\\?\\" + absolute;
    }
}
