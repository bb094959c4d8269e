/*
 * Calls ExportUtility and FilterUtility directly, without Spring. The inputs are names, a
 * temporary folder, and small messages built in memory or loaded from resources.
 */
package com.example.EmlReader.utility;

import static org.assertj.core.api.Assertions.assertThat;

import com.aspose.email.MailMessage;
import com.aspose.email.MapiMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilityTest {

    @TempDir Path dir;

    @Test
    void exportFolderIsNewAndNamedSafely() throws Exception {
        String first = ExportUtility.buildExportPath(dir.toString(), "Mail: 2026/03?", true);
        String second = ExportUtility.buildExportPath(dir.toString(), "Mail: 2026/03?", true);

        // Colon, slash and question mark each become _, giving Mail_ 2026_03_.
        assertThat(first).isEqualTo(dir.resolve("Mail_ 2026_03_").toString());
        // The first folder now exists, so the unique call appends _1.
        assertThat(second).isEqualTo(first + "_1");
        assertThat(new File(second)).isDirectory();
        // Without unique, the existing first folder is returned unchanged.
        assertThat(ExportUtility.buildExportPath(dir.toString(), "Mail: 2026/03?", false)).isEqualTo(first);
        assertThat(ExportUtility.sanitizeFileName("  a<b>|\"c\t ")).isEqualTo("a_b___c");
        assertThat(ExportUtility.sanitizeFileName(null)).isEqualTo("unnamed");
        assertThat(ExportUtility.sanitizeFileName("   ")).isEqualTo("unnamed");
        // 300 characters are cut to the 120-character limit.
        assertThat(ExportUtility.sanitizeFileName("x".repeat(300))).hasSize(120);
    }

    @Test
    void mailFilesAreKnownByTheirNames() throws Exception {
        Path mbox = Files.createFile(dir.resolve("Archive.MBX"));
        assertThat(ExportUtility.isMboxFile(mbox.toFile())).isTrue();
        // A directory is refused even when its name ends in .mbox.
        assertThat(ExportUtility.isMboxFile(Files.createDirectory(dir.resolve("folder.mbox")).toFile())).isFalse();
        // These files need not exist, because only their names are read.
        assertThat(ExportUtility.isEmailFile(new File("a.EML"))).isTrue();
        assertThat(ExportUtility.isEmailFile(new File("a.msg"))).isTrue();
        assertThat(ExportUtility.isEmailFile(new File("a.eml.txt"))).isFalse();
    }

    @Test
    void dateRangeIsInclusiveAndOpenWhereBlank() throws Exception {
        // Dated 15 March at 12:00 UTC, which is still 15 March locally for offsets from UTC-12 to
        // UTC+11.
        MailMessage msg = MailMessage.load(new ByteArrayInputStream(
                "Date: Sun, 15 Mar 2026 12:00:00 +0000\r\nSubject: s\r\n\r\nbody\r\n".getBytes(StandardCharsets.US_ASCII)));

        // A one-day range on the message's own day includes it, so both ends are inclusive.
        assertThat(FilterUtility.shouldInclude(msg, "2026-03-15", "2026-03-15")).isTrue();
        assertThat(FilterUtility.shouldInclude(msg, "", null)).isTrue();
        assertThat(FilterUtility.shouldInclude(msg, "2026-03-16", "")).isFalse();
        assertThat(FilterUtility.shouldInclude(msg, null, "2026-03-14")).isFalse();
        try (InputStream in = getClass().getResourceAsStream("/msg/mail.msg")) {
            MapiMessage mapi = MapiMessage.load(in);
            // The .msg fixture's submit or delivery date must fall between 1 and 15 March 2026.
            assertThat(FilterUtility.shouldInclude(mapi, "2026-03-01", "2026-03-15")).isTrue();
            assertThat(FilterUtility.shouldInclude(mapi, "2026-03-16", null)).isFalse();
        }
    }
}
