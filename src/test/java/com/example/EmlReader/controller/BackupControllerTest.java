/*
 * Runs the full Spring application and drives the backup API through MockMvc. Fixture mail is
 * written into one temporary folder, and output goes to another. Every convert uses the part name
 * Backup, and the tests expect later converts in the same test to land in Backup_1 and Backup_2.
 * The tests then compare the files written and parts of their text.
 */
package com.example.EmlReader.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.example.EmlReader.Service.HtmlBackupService;
import com.example.EmlReader.dto.BackupReport;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class BackupControllerTest {

    @Autowired MockMvc mvc;
    @Autowired HtmlBackupService htmlBackupService;
    @TempDir Path source;
    @TempDir Path out;

    /** A small message dated on the given day at 10:00 UTC, with a notes.txt attachment. */
    private static String eml(String subject, String day, String text) {
        // For 2026-03-02 the header reads Mon, 2 Mar 2026 10:00:00 GMT. 10:00 UTC falls on the
        // same local day for offsets from UTC-10 to UTC+13, which the date-range test relies on.
        // The attachment's body is the word attached.
        return "From: Grace <grace@navy.example>\r\nTo: alan@bletchley.example\r\nSubject: " + subject + "\r\n"
                + "Date: " + java.time.LocalDate.parse(day).atTime(10, 0).atOffset(java.time.ZoneOffset.UTC)
                        .format(java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME) + "\r\n"
                + "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=b\r\n\r\n"
                + "--b\r\nContent-Type: text/plain\r\n\r\n" + text + "\r\n"
                + "--b\r\nContent-Type: text/plain\r\nContent-Disposition: attachment; filename=notes.txt\r\n\r\nattached\r\n--b--\r\n";
    }

    private Path write(String name, String content) throws Exception {
        Path file = source.resolve(name);
        // Creating parent folders lets names such as keep/inner/kept.eml produce nested fixtures.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    private Path copyMsg(String name, Path target) throws Exception {
        Files.createDirectories(target.getParent());
        try (InputStream in = getClass().getResourceAsStream("/msg/" + name)) {
            Files.copy(in, target);
        }
        return target;
    }

    private ResultActions convert(Path sourcePath, String extension, String... params) throws Exception {
        // Every call shares out and the part name Backup. Any extra arguments must come as name
        // and value pairs.
        MockHttpServletRequestBuilder request = post("/api/backup/convert").param("sourcePath", sourcePath.toString())
                .param("outputBase", out.toString()).param("exportPartName", "Backup").param("extension", extension);
        for (int i = 0; i < params.length; i += 2) request.param(params[i], params[i + 1]);
        return mvc.perform(request);
    }

    private List<String> written(String folder) throws Exception {
        try (Stream<Path> files = Files.walk(out.resolve(folder))) {
            // Paths are made relative to the export folder and sorted, so containsExactly does not
            // depend on walk order.
            return files.filter(Files::isRegularFile).map(f -> out.resolve(folder).relativize(f).toString()).sorted().toList();
        }
    }

    private String read(String path) throws Exception {
        return Files.readString(out.resolve(path));
    }

    @Test
    void convertsOneEmlAndOneMsgFile() throws Exception {
        convert(write("one.eml", eml("Hello there", "2026-03-02", "First line")), "eml")
                .andExpect(status().isOk()).andExpect(jsonPath("$.success").value(1)).andExpect(jsonPath("$.total").value(1));
        // This second run goes to HTML and lands in Backup_1, because Backup already exists.
        convert(copyMsg("mail.msg", source.resolve("mail.msg")), "html").andExpect(status().isOk()).andExpect(jsonPath("$.success").value(1));

        assertThat(written("Backup")).containsExactly("Hello there.eml");
        assertThat(read("Backup/Hello there.eml")).contains("Subject: Hello there", "First line").doesNotContain("X-Unread");
        assertThat(written("Backup_1")).containsExactly("Quarterly numbers.html");
        // The fixture's inline image is expected as a data URI rather than a cid: link.
        assertThat(read("Backup_1/Quarterly numbers.html")).contains("<th align=\"left\">From:</th><td>Grace Hopper &lt;grace@navy.example&gt;</td>",
                "Cc:</th><td>Ada Lovelace &lt;ada@engines.example&gt;</td>", "<p>See the chart.</p><img src=\"data:image/png;base64,");
    }

    @Test
    void convertsFolderTreeWithChosenSubfoldersAndReport() throws Exception {
        write("top.eml", eml("Top", "2026-03-02", "t"));
        write("keep/inner/kept.eml", eml("Kept", "2026-03-02", "k"));
        write("skip/skipped.eml", eml("Skipped", "2026-03-02", "s"));

        // Choosing keep/inner leaves skip out. The top-level file is still converted, and the kept
        // file keeps its relative folders in the output.
        convert(source, "eml", "subFolderPaths", source.resolve("keep/inner").toString(), "reportView", "true")
                .andExpect(jsonPath("$.success").value(2)).andExpect(jsonPath("$.outputPath").value(out.resolve("Backup").toString()));

        assertThat(written("Backup")).containsExactly("Summary_Report.txt", "Top.eml", "keep/inner/Kept.eml");
        // Total 2 shows that the unchosen folder is not counted. reportView adds the summary,
        // whose format name is written in upper case.
        assertThat(read("Backup/Summary_Report.txt")).contains("Format: EML", "Total: 2", "Converted: 2", "Failed: 0");
    }

    @Test
    void convertsMboxArchiveIntoAFolderNamedAfterIt() throws Exception {
        String mbox = Stream.of(eml("First", "2026-03-02", "one"), eml("Second", "2026-03-03", ">From the start"), eml("Third", "2026-03-04", "three"))
                .map(m -> "From grace@navy.example Mon Mar  2 10:00:00 2026\n" + m.replace("\r\n", "\n") + "\n").reduce("", String::concat);

        convert(write("Inbox.mbox", mbox), "html").andExpect(jsonPath("$.success").value(3)).andExpect(jsonPath("$.total").value(3));

        // Archive messages go into a folder named after the archive file without its extension.
        assertThat(written("Backup")).containsExactly("Inbox/First.html", "Inbox/Second.html", "Inbox/Third.html");
        assertThat(read("Backup/Inbox/Second.html")).contains("Subject:</th><td>Second</td>", "<pre>From the start").doesNotContain("&gt;From");
    }

    @Test
    void convertsOutlookItemsToTheirOwnPages() throws Exception {
        for (String item : List.of("contact", "appointment", "task", "journal", "note")) copyMsg(item + ".msg", source.resolve(item + ".msg"));

        convert(source, "html").andExpect(jsonPath("$.success").value(5));

        // Each page is named after the item's subject, whatever kind of item it is.
        assertThat(written("Backup")).containsExactly("Ada Lovelace.html", "Buy milk.html", "Design review.html", "File the report.html",
                "Phone call with Ada.html");
        assertThat(read("Backup/Ada Lovelace.html")).contains("EMAIL ADDRESSES", "ada@engines.example");
        assertThat(read("Backup/Design review.html")).contains("Location</td><td>Room 4</td>");
        assertThat(read("Backup/File the report.html")).contains("Status</td><td>In Progress</td>", "Priority</td><td>High</td>",
                "% Complete</td><td>50%</td>", "Due Date</td><td>Apr 10, 2026</td>", "Day recurrence, Interval = 2");
        assertThat(read("Backup/Phone call with Ada.html")).contains("Duration (minutes)</td><td>15.0</td>");
        assertThat(read("Backup/Buy milk.html")).contains("Note Content", "and bread");
    }

    @Test
    void cancelStopsTheRunAndStatusTellsIt() throws Exception {
        write("a.eml", eml("A", "2026-03-02", "a"));
        mvc.perform(post("/api/backup/cancel")).andExpect(jsonPath("$.cancelBackup").value(true));

        // The service is called directly, bypassing the controller's clear, so the earlier cancel
        // is still set when the run starts. Blank dates leave the range open.
        BackupReport report = htmlBackupService.convert(source.toString(), out.toString(), "Cancelled", "", "", "html", false, false, null);

        assertThat(report.success).isZero();
        // Even though nothing was converted, the status still shows the export path and the source
        // folder's name.
        mvc.perform(get("/api/backup/status")).andExpect(jsonPath("$.cancelBackup").value(true))
                .andExpect(jsonPath("$.outputPath").value(out.resolve("Cancelled").toString()))
                .andExpect(jsonPath("$.currentFolder").value(source.getFileName().toString()));
        // A new convert starts afresh
        convert(source, "html").andExpect(jsonPath("$.success").value(1));
        // The controller's clear dropped the flag and restarted the counters, so success is 1
        // rather than a running sum.
        mvc.perform(get("/api/backup/status")).andExpect(jsonPath("$.cancelBackup").value(false)).andExpect(jsonPath("$.success").value(1));
    }

    @Test
    void dateRangeLeavesMessagesOut() throws Exception {
        write("jan.eml", eml("January", "2026-01-31", "j"));
        write("feb.eml", eml("February", "2026-02-01", "f"));
        write("mar.eml", eml("March", "2026-03-01", "m"));

        // January 31 and March 1 fall just outside the inclusive range, and February 1 sits on its
        // edge. All three count in total, and the two left out are not counted as failures.
        convert(source, "eml", "fromDate", "2026-02-01", "toDate", "2026-02-28")
                .andExpect(jsonPath("$.total").value(3)).andExpect(jsonPath("$.success").value(1)).andExpect(jsonPath("$.failed").value(0));

        assertThat(written("Backup")).containsExactly("February.eml");
    }

    @Test
    void attachmentsAreDroppedFromEmlAndSavedBesideHtml() throws Exception {
        Path mail = write("mail.eml", eml("With file", "2026-03-02", "see file"));

        // The base class sets excludeAttachment from includeAttachment for the EML output
        convert(mail, "eml", "includeAttachment", "true");
        convert(mail, "html", "includeAttachment", "true");
        convert(mail, "html", "includeAttachment", "false");

        assertThat(read("Backup/With file.eml")).contains("see file").doesNotContain("notes.txt");
        // With includeAttachment true, notes.txt is written beside the page. The third run, with
        // false, puts the page alone in Backup_2.
        assertThat(written("Backup_1")).containsExactly("With file.html", "notes.txt");
        assertThat(read("Backup_1/notes.txt")).isEqualTo("attached");
        assertThat(written("Backup_2")).containsExactly("With file.html");
    }

    @Test
    void demoLimitConvertsTwentyFiveItemsPerFolder() throws Exception {
        // 26 files in one folder, one more than the demo limit of 25 set in Licensing.
        for (int i = 0; i < 26; i++) write("m" + i + ".eml", eml("Message " + i, "2026-03-02", "n"));

        convert(source, "eml").andExpect(jsonPath("$.success").value(25));

        assertThat(written("Backup")).hasSize(25);
    }

    @Test
    void unknownExtensionIsRefused() throws Exception {
        // The reason names the refused value.
        convert(source, "pdf").andExpect(status().isBadRequest()).andExpect(status().reason(containsString("Unsupported extension: pdf")));
    }
}
