/*
 * Converts one email file, a folder tree of email and mbox files, or a single mbox archive into
 * some output format, and fills a BackupReport with total, success and failed counts. convert
 * picks the branch by source type. processFolder recurses and processMbox streams archive
 * messages, and both pass each item through processSingleFile or straight to the subclass's
 * processMailMessage, which writes the output. Each item first passes the injected Licensing check
 * and the date filter. The CancelService carries shared progress counters, the cancel flag and the
 * current folder name. For non-mail output formats, buildEnrichedMailMessage turns contacts,
 * calendar items, tasks, journal entries and sticky notes into MailMessages with generated HTML
 * bodies.
 */
package com.example.EmlReader.Service;

import com.aspose.email.Attachment;
import com.aspose.email.MailMessage;
import com.aspose.email.MapiContact;
import com.aspose.email.MapiMessage;
import com.example.EmlReader.dto.AttachmentDTO;
import com.example.EmlReader.dto.BackupReport;
import com.example.EmlReader.utility.ExportUtility;
import com.example.EmlReader.utility.FilterUtility;
import com.example.EmlReader.utility.MapiHtmlUtils;
import com.example.EmlReader.utility.PathUtils;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclasses supply only processMailMessage. Traversal, licensing, filtering, counting and the
 * HTML rendering of non-mail items all live in this base class.
 */
public abstract class BaseBackupService {

    /**
     * Shared progress state: receives the output path and current folder name, counts successes
     * and failures in step with the BackupReport, and is polled for cancellation between items.
     */
    @Autowired protected CancelService cancelService;
    /**
     * getConversionLimit returns -1 when conversion is refused, and otherwise a per-folder or
     * per-archive cap. checkItemStatusOnAdd is asked once per item before it is converted.
     */
    @Autowired protected Licensing licensing;

    /**
     * Writes one message under outputDir in the given format and returns a path. In
     * processSingleFile a non-null result other than the "FILTERED" sentinel counts as success.
     * Thrown exceptions are caught by the callers and counted as failures.
     */
    protected abstract String processMailMessage(MailMessage msg, String outputDir, String extension, AttachmentDTO attachmentDTO) throws Exception;

    /**
     * Entry point for one export run. It returns the filled report, or throws a RuntimeException
     * prefixed with the upper-cased extension when anything inside fails, including the license
     * checks, whose exceptions are wrapped here.
     */
    public BackupReport convert(String sourcePath, String outputBase, String exportPartName, String fromDate, String toDate, String extension, boolean reportView, boolean isIncludeAttachment, java.util.List<String> allowedSubFolderPaths) {
        
        // Checked once before any work, so an inactive license produces no output directory and no
        // report.
        int conversionLimit = licensing.getConversionLimit();
        if (conversionLimit == -1) {
            throw new RuntimeException("License expired or not active. Conversion is not allowed.");
        }

        BackupReport report = new BackupReport();
        report.setStartTime(System.currentTimeMillis());
        // Total starts at zero and grows as items are found. For mbox archives the whole message
        // count is added up front, so filtered items stay in total without appearing in success or
        // failed.
        report.setTotal(0); // Initialize total to 0, will be incremented during scan

        try {
            File sourceFile = new File(sourcePath);
            // The final export directory is resolved once. It is stored both in the report and in
            // CancelService so progress and summary share the same path.
            String finalBase = ExportUtility.buildExportPath(outputBase, exportPartName, true);
            report.setOutputPath(finalBase);
            cancelService.setOutputPath(finalBase);

            // The mbox test comes first because an mbox archive is also a plain file and would
            // otherwise take the single-file branch.
            if (ExportUtility.isMboxFile(sourceFile)) {
                processMbox(sourcePath, finalBase, fromDate, toDate, extension, report, isIncludeAttachment);
            }
            else if (sourceFile.isFile()) {
                // Only recognised email files count toward total and use up a license item.
                // Another kind of file still goes to processSingleFile but is not counted.
                if (ExportUtility.isEmailFile(sourceFile)) {
                    report.total++;
                    if (!licensing.checkItemStatusOnAdd(sourceFile.getAbsolutePath())) {
                        throw new RuntimeException("License limit reached");
                    }
                }
                // A null result means failure and "FILTERED" means the date filter rejected the
                // item. A non-email file that fails adds to neither counter, because it was never
                // added to total.
                String savedPath = processSingleFile(sourceFile, finalBase, fromDate, toDate, extension, isIncludeAttachment);
                if (savedPath != null && !"FILTERED".equals(savedPath)) {
                    report.success++; cancelService.incrementSuccess();
                } else if (savedPath == null && ExportUtility.isEmailFile(sourceFile)) {
                    report.failed++; cancelService.incrementFailed();
                }
            }
            else if (sourceFile.isDirectory()) {
                // Folder runs keep the allowed subfolder list. Single files and mbox sources
                // ignore it.
                processFolder(sourceFile, finalBase, extension, fromDate, toDate, report, isIncludeAttachment, allowedSubFolderPaths);
            }
            
            report.setEndTime(System.currentTimeMillis());
            // The summary is written only on request and only when at least one item succeeded.
            // Its end time was set just above, so the timing in the summary is final.
            if (reportView && report.success > 0) {
                ExportUtility.writeSummaryReport(report, extension.toUpperCase());
            }
        } catch (Exception e) {
            // The report built so far is discarded. Only the message of the original exception
            // survives in the new RuntimeException.
            report.setEndTime(System.currentTimeMillis());
            throw new RuntimeException(extension.toUpperCase() + " export failed: " + e.getMessage());
        }
        return report;
    }

    /**
     * Loads one .msg file as MapiMessage, or any other file as MailMessage. It marks unread
     * messages with an X-Unread header, applies the date filter, sets attachment flags and hands
     * the message to processMailMessage. Returns that method's path, "FILTERED", or null on any
     * exception. The MailMessage is disposed in the finally block whichever way the method ends.
     */
    protected String processSingleFile(File sourceFile, String currentOutputBase, String fromDate, String toDate, String extension, boolean isIncludeAttachment) {
        MailMessage msg = null;
        try {
            String fileName = sourceFile.getName().toLowerCase();
            // Both loaders open the long-path form of the file, so deep folder trees with long
            // paths can still be read.
            String longPath = PathUtils.getLongPath(sourceFile);

            // The extension test is case-insensitive because the name was lowercased. Every
            // non-.msg file, whatever its suffix, is loaded as MIME.
            if (fileName.endsWith(".msg")) {
                try (java.io.InputStream is = new java.io.FileInputStream(longPath)) {
                    MapiMessage mapiMsg = MapiMessage.load(is);
                    try {
                        // Check if unread (message flags bit 0 is 0 if unread)
                        boolean isUnread = (mapiMsg.getFlags() & 1) == 0;
                        
                        // For .msg the date filter runs on the MapiMessage before the costly
                        // enrichment, and the inner finally still disposes the MapiMessage on this
                        // early return.
                        if (!FilterUtility.shouldInclude(mapiMsg, fromDate, toDate)) return "FILTERED";

                        // The enriched message now belongs to msg, which outlives mapiMsg and is
                        // disposed by the outer finally.
                        msg = buildEnrichedMailMessage(mapiMsg, extension);
                        
                        if (isUnread) {
                            msg.getHeaders().set("X-Unread", "1");
                        }
                    } finally {
                        mapiMsg.dispose();
                    }
                }
            } else {
                try (java.io.InputStream is = new java.io.FileInputStream(longPath)) {
                    msg = MailMessage.load(is);
                }
                // MIME files carry no MAPI flags directly, so a temporary MapiMessage is built
                // only to read bit 0. Any failure leaves the message treated as read.
                boolean isUnread = false;
                try {
                    // Try to convert to MapiMessage if possible to get flags
                    MapiMessage temp = MapiMessage.fromMailMessage(msg);
                    if (temp != null) {
                        // A message with no read state (no Status header) is not marked unread
                        isUnread = (temp.getFlags() & 1) == 0 && msg.getHeaders().get("Status") != null;
                        temp.dispose();
                    }
                } catch (Exception ignored) {}

                if (isUnread) {
                    msg.getHeaders().set("X-Unread", "1");
                }

                // For MIME input the filter runs after loading and after the unread mark.
                if (!FilterUtility.shouldInclude(msg, fromDate, toDate)) {
                    msg.dispose();
                    return "FILTERED";
                }
            }

            // The same flag mapping is repeated in processMbox. Both places must change together
            // to keep single files and archive messages consistent.
            AttachmentDTO attachmentDTO = new AttachmentDTO();

            // For these mail-container formats the exclude flag takes isIncludeAttachment and the
            // include flag takes its negation. Every other format, for example PDF or HTML, gets
            // the direct mapping in the else branch.
            if(extension.equalsIgnoreCase("msg") 
            || extension.equalsIgnoreCase("eml") 
            || extension.equalsIgnoreCase("emlx") 
            || extension.equalsIgnoreCase("pst") 
            || extension.equalsIgnoreCase("mbox")) {
                attachmentDTO.setExcludeAttachment(isIncludeAttachment);  
                attachmentDTO.setIncludeAttachment(!isIncludeAttachment);
            } else {
                attachmentDTO.setIncludeAttachment(isIncludeAttachment);
                attachmentDTO.setExcludeAttachment(!isIncludeAttachment);
            }
            return processMailMessage(msg, currentOutputBase, extension, attachmentDTO);
        } catch (Exception e) {
            // Errors are only printed. The null return is what the callers count as a failure.
            System.out.println(e.getMessage());
            return null;
        } finally { if (msg != null) msg.dispose(); }
    }

    /**
     * Handles one directory level and then recurses. Loose files and mbox archives in this folder
     * are processed before any subfolder. Output for a subfolder goes into a matching sanitized
     * directory under currentOutputBase.
     */
    protected void processFolder(File folder, String currentOutputBase, String extension, String fromDate, String toDate, BackupReport report, boolean isIncludeAttachment, java.util.List<String> allowedSubFolderPaths) {
        cancelService.setCurrentFolder(folder.getName());
        // listFiles returns null when the path cannot be listed, and that folder is then skipped
        // silently.
        File[] files = folder.listFiles();
        if (files == null) return;

        // itemsProcessedInFolder counts only successful conversions in this one folder, so
        // filtered or failed files never use up the cap. Each subfolder starts again from zero.
        int conversionLimit = licensing.getConversionLimit();
        int itemsProcessedInFolder = 0;
        java.util.List<File> subdirectories = new java.util.ArrayList<>();

        for (File f : files) {
            // Cancellation is checked before each entry, so a cancel stops the current folder and
            // the subfolder loop below.
            if (cancelService.isCancelBackup()) break;
            
            if (f.isDirectory()) {
                // Subfolders are only collected here so that all files of this folder are
                // converted before descending.
                subdirectories.add(f);
            } else if (ExportUtility.isMboxFile(f)) {
                processMbox(f.getAbsolutePath(), currentOutputBase, fromDate, toDate, extension, report, isIncludeAttachment);
            } else if (ExportUtility.isEmailFile(f)) {
                // Example: with a limit of 10, the eleventh email file after ten successes ends
                // this loop. Because this is a break, later entries in the listing, subfolders and
                // mbox files included, are not collected or processed.
                if (itemsProcessedInFolder >= conversionLimit) {
                    System.out.println("[LICENSING] Demo limit of " + conversionLimit + " reached for folder: " + folder.getName() + ". Skipping remaining items.");
                    break;
                }
                
                // A refused item ends the whole run. The RuntimeException goes up through every
                // recursion level to convert.
                if (!licensing.checkItemStatusOnAdd(f.getAbsolutePath())) {
                    System.out.println("[LICENSING] License limit reached for item: " + f.getAbsolutePath());
                    throw new RuntimeException("License limit reached");
                }

                // Total is raised only after the license accepts the item, so refused items are
                // never counted.
                report.total++;
                String savedPath = processSingleFile(f, currentOutputBase, fromDate, toDate, extension, isIncludeAttachment);
                
                // A "FILTERED" result counts neither as success nor as failure, but it stays in
                // total.
                if (savedPath != null) {
                    if (!"FILTERED".equals(savedPath)) {
                        report.success++; cancelService.incrementSuccess();
                        itemsProcessedInFolder++;
                    }
                } else {
                    report.failed++; cancelService.incrementFailed();
                }
            }
        }

        // Process subdirectories
        for (File sub : subdirectories) {
            if (cancelService.isCancelBackup()) break;
            
            // If specific paths were provided, check if this subdirectory is in the list
            if (allowedSubFolderPaths != null && !allowedSubFolderPaths.isEmpty()) {
                boolean isAllowed = false;
                String subPath = sub.getAbsolutePath().toLowerCase();
                for (String allowed : allowedSubFolderPaths) {
                    String allowedLower = allowed.toLowerCase();
                    // Match if it's the exact folder or an ancestor of an allowed folder
                    if (subPath.equals(allowedLower) || allowedLower.startsWith(subPath + File.separator)) {
                        isAllowed = true;
                        break;
                    }
                }
                if (!isAllowed) continue;
            }

            // The output directory mirrors the source tree using sanitized folder names. The same
            // report and allowed list are passed down, so totals add up across all levels.
            String subOutputBase = currentOutputBase + File.separator + ExportUtility.sanitizeFileName(sub.getName());
            processFolder(sub, subOutputBase, extension, fromDate, toDate, report, isIncludeAttachment, allowedSubFolderPaths);
        }
    }

    /**
     * Converts an Aspose MapiMessage into a MailMessage.
     *
     * MSG, PST, EML, EMLX, MBOX output → Aspose toMailMessage(); tasks, journal entries and
     *   sticky notes get their body from the MapiMessage directly.
     * Other output formats → type-aware:
     *   Contact     → manual HTML from MapiContact fields
     *   Calendar    → manual HTML from MapiCalendar fields
     *   Task        → manual HTML from MapiTask fields
     *   Journal     → manual HTML from MapiJournal fields
     *   Sticky Note → manual HTML from the message body
     *   Mail/other  → Aspose toMailMessage()
     */
    protected MailMessage buildEnrichedMailMessage(MapiMessage mapiMsg, String extension) {
        // These mail-container formats keep the library's own conversion. A null extension is
        // treated as a non-light format.
        boolean isLight = extension != null && (
            extension.equalsIgnoreCase("msg") || 
            extension.equalsIgnoreCase("pst") || 
            extension.equalsIgnoreCase("eml") || 
            extension.equalsIgnoreCase("emlx") || 
            extension.equalsIgnoreCase("mbox")
        );

        if (isLight) {
            // 1. Get message class for selective handling
            String mc = mapiMsg.getMessageClass();
            // Only in the light path are task, journal and sticky-note bodies replaced. Contacts
            // and calendar items convert unchanged here.
            boolean isTaskOrNote = mc != null && (mc.startsWith("IPM.Task") || mc.startsWith("IPM.Activity") || mc.startsWith("IPM.StickyNote"));

            // 2. Standard MailMessage conversion
            MailMessage mail = mapiMsg.toMailMessage(new com.aspose.email.MailConversionOptions());

            // 3. For Task/Journal/StickyNote take the body from MapiMessage directly
            if (isTaskOrNote) {
                // Remove alternate views if present
                if (mail.getAlternateViews() != null) {
                    // Clearing the alternate views leaves the body set below as the only
                    // rendering.
                    mail.getAlternateViews().clear();
                }
                
                // HTML body first, then escaped plain text, then empty. A body of only whitespace
                // counts as missing.
                String body = mapiMsg.getBodyHtml();
                String plainBody = mapiMsg.getBody();
                
                if (body != null && !body.trim().isEmpty()) {
                    mail.setHtmlBody(body);
                } else if (plainBody != null && !plainBody.trim().isEmpty()) {
                    // Create basic HTML if only plain text is available
                    String htmlContent = "<html><body>" + "<div style=\"white-space: pre-wrap; font-family: Calibri, Arial, sans-serif;\">" + 
                            plainBody.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + 
                            "</div>" + "</body></html>";
                    // & is escaped first so the entities added for < and > are not escaped again.
                    // Example: "a<b & c" becomes "a&lt;b &amp; c".
                    mail.setHtmlBody(htmlContent);
                } else {
                    // If we really have nothing, set empty
                    mail.setHtmlBody("");
                }

                // Ensure plain body is also set
                if (plainBody != null) {
                    // A null plain body becomes "" rather than keeping whatever toMailMessage
                    // produced.
                    mail.setBody(plainBody);
                } else {
                    mail.setBody("");
                }
            }
            // Messages of every other class leave this branch exactly as toMailMessage produced
            // them.
            return mail;
        }

        String mc = mapiMsg.getMessageClass();
        // A missing message class becomes "", which matches no prefix below and ends in the plain
        // conversion at the end of the method.
        if (mc == null) mc = "";
        // Any exception in the branches below, such as a cast that does not fit the item, is
        // printed. The message then falls back to the plain conversion.
        try {
            // ═══════════════════════════════════════
            // CONTACT → manual HTML
            // ═══════════════════════════════════════
            if (mc.startsWith("IPM.Contact")) {
                // The cast assumes toMapiMessageItem gives a MapiContact for this class. Any other
                // result throws ClassCastException, which the catch below handles.
                com.aspose.email.MapiContact contact = (com.aspose.email.MapiContact) mapiMsg.toMapiMessageItem();
                String html = buildContactHtml(contact, mapiMsg);
                // The generated HTML replaces the converted body and the plain body is emptied, so
                // output formats render only the structured card. Headers and attachments come
                // from the conversion.
                MailMessage mail = mapiMsg.toMailMessage(new com.aspose.email.MailConversionOptions());
                mail.setHtmlBody(html);
                mail.setBody("");
                // The subject fallback order is the existing subject, then the contact display
                // name, then the literal "Contact".
                String name = contact.getNameInfo() != null ? contact.getNameInfo().getDisplayName() : null;
                if (mail.getSubject() == null || mail.getSubject().trim().isEmpty()) {
                    mail.setSubject(name != null ? name : "Contact");
                }
                return mail;
            }

            // ═══════════════════════════════════════
            // CALENDAR / APPOINTMENT → manual HTML
            // ═══════════════════════════════════════
            if (mc.startsWith("IPM.Appointment") || mc.startsWith("IPM.Schedule")) {
                // Same pattern as contacts: cast, build HTML, convert for headers, then swap the
                // body. Both prefixes share this branch.
                com.aspose.email.MapiCalendar calendar = (com.aspose.email.MapiCalendar) mapiMsg.toMapiMessageItem();
                String html = buildCalendarHtml(calendar, mapiMsg);
                MailMessage mail = mapiMsg.toMailMessage(new com.aspose.email.MailConversionOptions());
                mail.setHtmlBody(html);
                mail.setBody("");
                // The subject fallback reads from mapiMsg, and an empty string counts as missing.
                if (mail.getSubject() == null || mail.getSubject().trim().isEmpty()) {
                    String sub = mapiMsg.getSubject();
                    mail.setSubject(sub != null && !sub.isEmpty() ? sub : "Calendar Event");
                }
                return mail;
            }

            // ═══════════════════════════════════════
            // TASK → manual structured HTML
            // ═══════════════════════════════════════
            if (mc.startsWith("IPM.Task")) {
                // This branch is reached only for non-light formats. In the light path task bodies
                // were handled above.
                com.aspose.email.MapiTask task = (com.aspose.email.MapiTask) mapiMsg.toMapiMessageItem();
                String html = buildTaskHtml(task, mapiMsg);
                MailMessage mail = mapiMsg.toMailMessage(new com.aspose.email.MailConversionOptions());
                mail.setHtmlBody(html);
                mail.setBody("");
                if (mail.getSubject() == null || mail.getSubject().trim().isEmpty()) {
                    // The fallback subject here comes from the task object rather than mapiMsg.
                    String sub = task.getSubject();
                    mail.setSubject(sub != null && !sub.isEmpty() ? sub : "Task");
                }
                return mail;
            }

            // ═══════════════════════════════════════
            // JOURNAL → manual structured HTML
            // ═══════════════════════════════════════
            if (mc.startsWith("IPM.Activity")) {
                // Message classes starting with IPM.Activity are rendered as journal entries.
                com.aspose.email.MapiJournal journal = (com.aspose.email.MapiJournal) mapiMsg.toMapiMessageItem();
                String html = buildJournalHtml(journal, mapiMsg);
                MailMessage mail = mapiMsg.toMailMessage(new com.aspose.email.MailConversionOptions());
                mail.setHtmlBody(html);
                mail.setBody("");
                if (mail.getSubject() == null || mail.getSubject().trim().isEmpty()) {
                    String sub = mapiMsg.getSubject();
                    mail.setSubject(sub != null && !sub.isEmpty() ? sub : "Journal Entry");
                }
                return mail;
            }

            // ═══════════════════════════════════════
            // STICKY NOTE → manual HTML from the body
            // ═══════════════════════════════════════
            if (mc.startsWith("IPM.StickyNote")) {
                // No cast is needed because sticky notes are rendered from the message body alone.
                String html = buildStickyNoteHtml(mapiMsg);
                MailMessage mail = mapiMsg.toMailMessage(new com.aspose.email.MailConversionOptions());
                mail.setHtmlBody(html);
                mail.setBody("");
                if (mail.getSubject() == null || mail.getSubject().trim().isEmpty()) {
                    String sub = mapiMsg.getSubject();
                    mail.setSubject(sub != null && !sub.isEmpty() ? sub : "Sticky Note");
                }
                return mail;
            }

        } catch (Exception e) {
            System.out.println("[WARN] Could not enrich MSG item (" + mc + "): " + e.getMessage());
        }

        // Reached for plain mail, unknown classes and any failed enrichment. The result carries
        // the library's default conversion.
        return mapiMsg.toMailMessage(new com.aspose.email.MailConversionOptions());
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  CONTACT
    // ═══════════════════════════════════════════════════════════════════════
    private String buildContactHtml(MapiContact contact, MapiMessage mapiMsg) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><body style='font-family:Arial,sans-serif;font-size:13px;color:#222;margin:16px;'>");

        // With no name info the heading is "Contact". A null display name goes through esc and
        // gives an empty heading.
        String fullName = contact.getNameInfo() != null ? contact.getNameInfo().getDisplayName() : "Contact";
        sb.append("<h2 style='color:#1a56db;border-bottom:2px solid #1a56db;padding-bottom:6px;margin-bottom:14px;'>")
          .append(esc(fullName)).append("</h2>");

        sb.append("<table cellpadding='5' cellspacing='0' style='width:100%;border-collapse:collapse;'>");

        // ── Name ──
        appendSection(sb, "Name");
        // Each section header is always written. Its rows appear only when the matching property
        // set exists and appendRow accepts the value, so empty sections can show as bare headers.
        if (contact.getNameInfo() != null) {
            appendRow(sb, "Full Name", contact.getNameInfo().getDisplayName());
            appendRow(sb, "File As", contact.getNameInfo().getFileUnder());
            // safeMapiStr swallows read errors and blank values, while the plain getPropertyString
            // calls below rely on the library returning without throwing.
            appendRow(sb, "Title / Prefix", safeMapiStr(mapiMsg, 0x3A45001FL));   // PR_DISPLAY_NAME_PREFIX
            appendRow(sb, "First Name", contact.getNameInfo().getGivenName());
            appendRow(sb, "Middle Name", contact.getNameInfo().getMiddleName());
            appendRow(sb, "Last Name", contact.getNameInfo().getSurname());
            appendRow(sb, "Suffix", safeMapiStr(mapiMsg, 0x3A05001FL));        // PR_GENERATION
            appendRow(sb, "Nickname", safeMapiStr(mapiMsg, 0x3A4F001FL));          // PR_NICKNAME
        }

        // ── Work ──
        appendSection(sb, "Work");
        if (contact.getProfessionalInfo() != null) {
            // Job title from raw MAPI property
            appendRow(sb, "Job Title", mapiMsg.getPropertyString(0x3A17001FL)); // PR_TITLE
            appendRow(sb, "Department", contact.getProfessionalInfo().getDepartmentName());
            appendRow(sb, "Company", contact.getProfessionalInfo().getCompanyName());
            appendRow(sb, "Office", contact.getProfessionalInfo().getOfficeLocation());
            appendRow(sb, "Profession", contact.getProfessionalInfo().getProfession());
            appendRow(sb, "Manager", contact.getProfessionalInfo().getManagerName());
            appendRow(sb, "Assistant", contact.getProfessionalInfo().getAssistant());
        }

        // ── Phone Numbers ──
        appendSection(sb, "Phone Numbers");
        if (contact.getTelephones() != null) {
            com.aspose.email.MapiContactTelephonePropertySet t = contact.getTelephones();
            appendRow(sb, "Business",      t.getBusinessTelephoneNumber());
            appendRow(sb, "Business 2",    t.getBusiness2TelephoneNumber());
            appendRow(sb, "Mobile",        t.getMobileTelephoneNumber());
            appendRow(sb, "Home",          t.getHomeTelephoneNumber());
            appendRow(sb, "Home 2",        t.getHome2TelephoneNumber());
            appendRow(sb, "Assistant",     t.getAssistantTelephoneNumber());
            appendRow(sb, "Company Main",  t.getCompanyMainTelephoneNumber());
            appendRow(sb, "Callback",      t.getCallbackTelephoneNumber());
            appendRow(sb, "Car",           t.getCarTelephoneNumber());
            appendRow(sb, "ISDN",          t.getIsdnNumber());
            appendRow(sb, "Other",         t.getOtherTelephoneNumber());
            appendRow(sb, "Pager",         t.getPagerTelephoneNumber());
            appendRow(sb, "Primary",       t.getPrimaryTelephoneNumber());
            appendRow(sb, "Radio",         t.getRadioTelephoneNumber());
            appendRow(sb, "TTY / TDD",     t.getTtyTddPhoneNumber());
            appendRow(sb, "Telex",         t.getTelexNumber());
            // Fax numbers from raw MAPI properties
            appendRow(sb, "Business Fax",  mapiMsg.getPropertyString(0x3A24001FL));
            appendRow(sb, "Home Fax",      mapiMsg.getPropertyString(0x3A25001FL));
            appendRow(sb, "Other Fax",     safeMapiStr(mapiMsg, 0x3A23001FL));  // may not exist
        }

        // ── Email Addresses ── (rendered as "address (display name)")
        appendSection(sb, "Email Addresses");
        if (contact.getElectronicAddresses() != null) {
            // Each address goes through appendEmailRowFull, which drops blank addresses and adds a
            // display name that differs from the address.
            appendEmailRowFull(sb, "Email 1", contact.getElectronicAddresses().getEmail1());
            appendEmailRowFull(sb, "Email 2", contact.getElectronicAddresses().getEmail2());
            appendEmailRowFull(sb, "Email 3", contact.getElectronicAddresses().getEmail3());
        }

        // ── Internet & IM ──
        appendSection(sb, "Internet & IM");
        if (contact.getPersonalInfo() != null) {
            appendRow(sb, "Personal Web Page", contact.getPersonalInfo().getPersonalHomePage());
            appendRow(sb, "IM Address", contact.getPersonalInfo().getInstantMessagingAddress());
        }
        // Business web page from MAPI
        appendRow(sb, "Business Web Page", mapiMsg.getPropertyString(0x3A51001FL));

        // ── Addresses ──
        appendSection(sb, "Addresses");
        if (contact.getPhysicalAddresses() != null) {
            appendAddressRow(sb, "Business Address", contact.getPhysicalAddresses().getWorkAddress());
            appendAddressRow(sb, "Home Address",     contact.getPhysicalAddresses().getHomeAddress());
            appendAddressRow(sb, "Other Address",    contact.getPhysicalAddresses().getOtherAddress());
        }

        // ── Personal ──
        appendSection(sb, "Personal");
        if (contact.getPersonalInfo() != null) {
            try {
                // The birthday is read from a date property. Any read or format error just omits
                // the row.
                java.util.Date bday = mapiMsg.getPropertyDateTime(0x3A420040L);
                if (bday != null) appendRow(sb, "Birthday", new java.text.SimpleDateFormat("MMM dd, yyyy", java.util.Locale.ENGLISH).format(bday));
            } catch (Exception ignored) {}
            appendRow(sb, "Spouse / Partner", contact.getPersonalInfo().getSpouseName());
            // List values are joined with ", ". A null list gives null, which appendRow skips.
            appendRow(sb, "Children", contact.getPersonalInfo().getChildren() != null
                    ? String.join(", ", contact.getPersonalInfo().getChildren()) : null);
            appendRow(sb, "Hobbies", contact.getPersonalInfo().getHobbies() != null
                    ? String.join(", ", contact.getPersonalInfo().getHobbies()) : null);
            try {
                // Gender 2 maps to Male and 1 to Female. Any other value yields null and no row.
                int g = contact.getPersonalInfo().getGender();
                String gStr = (g == 2) ? "Male" : (g == 1) ? "Female" : null;
                appendRow(sb, "Gender", gStr);
            } catch (Exception ignored) {}
        }

        // ── Notes ──
        String notes = processBodyWithImages(mapiMsg);
        // The notes come back already as HTML with inline images embedded. They are appended
        // unescaped, and the section appears only when there is a body.
        if (notes != null) {
            appendSection(sb, "Notes");
            sb.append("<tr>").append("<td colspan='2' style='padding:4px 8px;'>")
              .append(notes).append("</td>").append("</tr>"); // Already HTML
        }

        sb.append("</table>");
        sb.append("</body></html>");
        return sb.toString();
    }

    /**
     * Writes a full-width header row. The title is upper-cased and escaped, for example "Phone
     * Numbers" becomes "PHONE NUMBERS".
     */
    private void appendSection(StringBuilder sb, String title) {
        sb.append("<tr><td colspan='2' style='background:#f0f4ff;font-weight:bold;color:#1a56db;")
          .append("padding:6px 8px;border-top:1px solid #d0d9f0;font-size:11px;letter-spacing:0.05em;'>")
          .append(esc(title.toUpperCase())).append("</td></tr>");
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  CALENDAR
    // ═══════════════════════════════════════════════════════════════════════
    private String buildCalendarHtml(com.aspose.email.MapiCalendar calendar, MapiMessage mapiMsg) {
        // The pattern prints a three-letter English month, a two-digit day, the year and a 12-hour
        // time with AM or PM. Locale.ENGLISH keeps month names the same on every machine.
        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("MMM dd, yyyy, h:mm a", java.util.Locale.ENGLISH);
        StringBuilder sb = new StringBuilder();

        String subjectTitle = mapiMsg.getSubject();
        // The same heading fallback is used as for the subject in buildEnrichedMailMessage.
        if (subjectTitle == null || subjectTitle.trim().isEmpty()) subjectTitle = "Calendar Event";

        sb.append("<html><body style='font-family:Arial,sans-serif;font-size:13px;color:#222;'>");
        sb.append("<h2 style='color:#1a56db;border-bottom:2px solid #1a56db;padding-bottom:6px;'>")
          .append(esc(subjectTitle)).append("</h2>");
        sb.append("<table cellpadding='4' cellspacing='0' style='width:100%;border-collapse:collapse;'>");

        // A missing date gives null, and appendRow then leaves the row out.
        appendRow(sb, "Start", calendar.getStartDate() != null ? fmt.format(calendar.getStartDate()) : null);
        appendRow(sb, "End", calendar.getEndDate() != null ? fmt.format(calendar.getEndDate()) : null);
        appendRow(sb, "Location", calendar.getLocation());

        String organizer = mapiMsg.getSenderName();
        // When the sender name is missing or empty, a raw string property is read instead.
        if (organizer == null || organizer.isEmpty()) organizer = mapiMsg.getPropertyString(0x0C1F001FL);
        appendRow(sb, "Organizer", organizer);
        appendRow(sb, "To", mapiMsg.getDisplayTo());

        // Blank recipient names are skipped, and the ", " separator is added only between names
        // that are kept. No row is written when none remain.
        if (mapiMsg.getRecipients() != null && mapiMsg.getRecipients().size() > 0) {
            StringBuilder attendeeList = new StringBuilder();
            for (com.aspose.email.MapiRecipient r : mapiMsg.getRecipients()) {
                String name = r.getDisplayName();
                if (name == null || name.trim().isEmpty()) continue;
                if (attendeeList.length() > 0) attendeeList.append(", ");
                // appendRow escapes the whole value
                attendeeList.append(name);
            }
            if (attendeeList.length() > 0) appendRow(sb, "Attendees", attendeeList.toString());
        }

        try {
            // The recurrence label is derived from the pattern's class name. A simple name of the
            // form MapiWeeklyRecurrencePattern would become "Weekly", and a name reduced to
            // nothing adds no row.
            if (calendar.getRecurrence() != null && calendar.getRecurrence().getRecurrencePattern() != null) {
                String t = calendar.getRecurrence().getRecurrencePattern().getClass().getSimpleName();
                t = t.replace("Mapi", "").replace("RecurrencePattern", "");
                if (!t.isEmpty()) appendRow(sb, "Recurrence", t);
            }
        } catch (Exception ignored) {}

        // The description row has a bold label cell and raw HTML in the value cell. The task and
        // journal builders copy this layout.
        String notes = processBodyWithImages(mapiMsg);
        if (notes != null) {
            sb.append("<tr><td style='padding-top:10px;font-weight:bold;vertical-align:top;color:#555;'>Description</td>")
              .append("<td style='padding-top:10px;'>").append(notes).append("</td></tr>");
        }

        sb.append("</table></body></html>");
        return sb.toString();
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  TASK
    // ═══════════════════════════════════════════════════════════════════════
    private String buildTaskHtml(com.aspose.email.MapiTask task, MapiMessage mapiMsg) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><body style='font-family:Arial,sans-serif;font-size:13px;color:#222;margin:16px;'>");

        String title = task.getSubject();
        if (title == null || title.trim().isEmpty()) title = "Task";
        sb.append("<h2 style='color:#1a56db;border-bottom:2px solid #1a56db;padding-bottom:6px;margin-bottom:14px;'>")
          .append(esc(title)).append("</h2>");

        sb.append("<table cellpadding='5' cellspacing='0' style='width:100%;border-collapse:collapse;'>");

        appendSection(sb, "Task Details");

        // Status
        int statusVal = task.getStatus();
        // Status values 0, 1, 2 and 4 have names. Every other value, 3 included, is shown as
        // "Waiting".
        String statusStr = (statusVal == 0) ? "Not Started" : (statusVal == 1) ? "In Progress"
                           : (statusVal == 2) ? "Completed" : (statusVal == 4) ? "Deferred" : "Waiting";
        appendRow(sb, "Status", statusStr);

        // Dates — filter out zero/anchor dates (year 1, 4501, 1601)
        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("MMM dd, yyyy", java.util.Locale.ENGLISH);
        // Placeholder dates are hidden by matching the year in the formatted text. Example: a due
        // date in year 4501 formats with "4501" and returns null, so no row is written. The month
        // is abbreviated and the day has two digits, so only the year can match.
        java.util.function.Function<java.util.Date, String> fd = d -> {
            if (d == null) return null;
            String s = fmt.format(d);
            if (s.contains("0001") || s.contains("1601") || s.contains("4501")) return null;
            return s;
        };
        appendRow(sb, "Due Date",   fd.apply(task.getDueDate()));
        appendRow(sb, "Start Date", fd.apply(task.getStartDate()));
        appendRow(sb, "Date Completed", fd.apply(task.getDateCompleted()));

        // Priority (2=High, 0=Low, otherwise Normal)
        int priVal = task.getPriority();
        // Also check importance property
        try {
            // When the property is present its value replaces the task priority. Example: task
            // priority 2 with the property holding 1 shows "Normal". Read errors keep the task
            // value.
            com.aspose.email.MapiProperty impProp = mapiMsg.getProperties().get_Item(0x00170003L);
            if (impProp != null) priVal = impProp.getInt32();
        } catch (Exception ignored) {}
        // 2 maps to High and 0 to Low. Every other value, including ones the property supplies,
        // shows as Normal.
        String priStr = (priVal == 2) ? "High" : (priVal == 0) ? "Low" : "Normal";
        appendRow(sb, "Priority", priStr);

        // % Complete as integer
        appendRow(sb, "% Complete", task.getPercentComplete() + "%");

        // Owner — read from the task's users
        String owner = task.getUsers().getOwner();
        // The owner read sits outside a try, unlike the importance and recurrence reads. Any
        // exception here aborts the task HTML and buildEnrichedMailMessage falls back to plain
        // conversion.
        appendRow(sb, "Owner", owner);

        // Recurrence — "Day recurrence, Interval = 1"
        try {
            // Pattern types 0 to 3 map to Day, Week, Month and Year, and any other to Custom.
            // Example: type 1 with period 2 gives "Week recurrence, Interval = 2".
            com.aspose.email.MapiCalendarRecurrencePattern rp = task.getRecurrence();
            if (rp != null) {
                int rType = rp.getPatternType();
                String rStr = (rType == 0) ? "Day" : (rType == 1) ? "Week"
                              : (rType == 2) ? "Month" : (rType == 3) ? "Year" : "Custom";
                long interval = rp.getPeriod();
                appendRow(sb, "Recurrence", rStr + " recurrence, Interval = " + interval);
            }
        } catch (Exception ignored) {}

        // Notes
        String notes = processBodyWithImages(mapiMsg);
        if (notes != null) {
            sb.append("<tr><td style='padding-top:10px;font-weight:bold;vertical-align:top;color:#555;'>Description</td>")
              .append("<td style='padding-top:10px;'>").append(notes).append("</td></tr>");
        }

        sb.append("</table></body></html>");
        return sb.toString();
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  JOURNAL
    // ═══════════════════════════════════════════════════════════════════════
    private String buildJournalHtml(com.aspose.email.MapiJournal journal, MapiMessage mapiMsg) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><body style='font-family:Arial,sans-serif;font-size:13px;color:#222;margin:16px;'>");

        String title = mapiMsg.getSubject();
        if (title == null || title.trim().isEmpty()) title = "Journal Entry";
        sb.append("<h2 style='color:#1a56db;border-bottom:2px solid #1a56db;padding-bottom:6px;margin-bottom:14px;'>")
          .append(esc(title)).append("</h2>");

        sb.append("<table cellpadding='5' cellspacing='0' style='width:100%;border-collapse:collapse;'>");

        appendSection(sb, "Journal Entry Details");

        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("MMM dd, yyyy, h:mm a", java.util.Locale.ENGLISH);
        // The same date-time pattern as the calendar view is used. Null times leave out their
        // rows.
        appendRow(sb, "Start Time", journal.getStartTime() != null ? fmt.format(journal.getStartTime()) : null);
        appendRow(sb, "End Time",   journal.getEndTime() != null ? fmt.format(journal.getEndTime()) : null);

        // Compute duration in minutes (one decimal)
        if (journal.getStartTime() != null && journal.getEndTime() != null) {
            // Example: 90,000 ms gives 1.5 minutes. Locale.US forces a dot as decimal separator.
            // An end time before the start gives a negative duration.
            long diffMs = journal.getEndTime().getTime() - journal.getStartTime().getTime();
            double diffMin = diffMs / 60000.0;
            appendRow(sb, "Duration (minutes)", String.format(java.util.Locale.US, "%.1f", diffMin));
        }

        // The entry type is fixed text and does not depend on any property of the journal item.
        appendRow(sb, "Entry Type", "Journal");

        String notes = processBodyWithImages(mapiMsg);
        if (notes != null) {
            sb.append("<tr><td style='padding-top:10px;font-weight:bold;vertical-align:top;color:#555;'>Description</td>")
              .append("<td style='padding-top:10px;'>").append(notes).append("</td></tr>");
        }

        sb.append("</table></body></html>");
        return sb.toString();
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  STICKY NOTE
    // ═══════════════════════════════════════════════════════════════════════
    private String buildStickyNoteHtml(MapiMessage mapiMsg) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><body style='font-family:Arial,sans-serif;font-size:13px;color:#222;margin:16px;'>");

        String title = mapiMsg.getSubject();
        if (title == null || title.trim().isEmpty()) title = "Sticky Note";
        sb.append("<h2 style='color:#1a56db;border-bottom:2px solid #1a56db;padding-bottom:6px;margin-bottom:14px;'>")
          .append(esc(title)).append("</h2>");

        sb.append("<table cellpadding='5' cellspacing='0' style='width:100%;border-collapse:collapse;'>");
        // The section header is written even when the note has no body, so an empty note shows
        // only its title and this header.
        appendSection(sb, "Sticky Note Details");

        // Body is the only field shown
        String notes = processBodyWithImages(mapiMsg);
        if (notes != null) {
            sb.append("<tr><td style='padding-top:10px;font-weight:bold;vertical-align:top;color:#555;'>Note Content</td>")
              .append("<td style='padding-top:10px;'>").append(notes).append("</td></tr>");
        }

        sb.append("</table></body></html>");
        return sb.toString();
    }

    /**
     * Creates a separate MailMessage from mapiMsg on each call, so each builder's notes are
     * converted on their own. Results from this method are inserted into the page without
     * escaping.
     */
    private String processBodyWithImages(MapiMessage mapiMsg) {
        // Converts MapiMessage -> MailMessage and returns the HTML body without its
        // <html>/<body> tags, with inline cid images embedded as data URIs.
        // Falls back to the escaped plain-text body; null if there is none.
        try {
            MailMessage tempMail = mapiMsg.toMailMessage(new com.aspose.email.MailConversionOptions());
            String html = tempMail.getHtmlBody();
            if (html != null && !html.trim().isEmpty()) {
                // Strip the <html> and <body> tags
                String base = html.replaceAll("(?i)<html[^>]*>", "").replaceAll("(?i)</html>", "")
                                  .replaceAll("(?i)<body[^>]*>", "").replaceAll("(?i)</body>", "");
                
                // Convert inline cid images to base64 so they render properly inside the extracted html
                if (tempMail.getLinkedResources() != null) {
                    // Every linked resource with a content id is embedded, whether or not the body
                    // refers to it. Both "cid:id" and "cid:<id>" forms are rewritten.
                    for (int i = 0; i < tempMail.getLinkedResources().size(); i++) {
                        com.aspose.email.LinkedResource res = tempMail.getLinkedResources().get_Item(i);
                        String cid = res.getContentId();
                        String mimeType = res.getContentType() != null ? res.getContentType().getMediaType() : null;
                        if (cid != null && !cid.isEmpty()) {
                            try (java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream()) {
                                res.save(baos);
                                String base64 = java.util.Base64.getEncoder().encodeToString(baos.toByteArray());
                                // A resource without a media type is labelled image/png in the
                                // data URI.
                                if (mimeType == null || mimeType.isEmpty()) mimeType = "image/png";
                                String dataUri = "data:" + mimeType + ";base64," + base64;
                                base = base.replace("cid:" + cid, dataUri);
                                base = base.replace("cid:<" + cid + ">", dataUri);
                            } catch (Exception ignored) {}
                        }
                    }
                }
                
                // Attachments referenced by cid in the body
                if (tempMail.getAttachments() != null) {
                    // Attachments are embedded only when the body really references their content
                    // id, so ordinary attachments are not encoded.
                    for (int i = 0; i < tempMail.getAttachments().size(); i++) {
                        Attachment att = tempMail.getAttachments().get_Item(i);
                        String cid = att.getContentId();
                        String mimeType = att.getContentType() != null ? att.getContentType().getMediaType() : null;
                        if (cid != null && !cid.isEmpty() && (base.contains("cid:" + cid) || base.contains("cid:<" + cid + ">"))) {
                            try (java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream()) {
                                att.save(baos);
                                String base64 = java.util.Base64.getEncoder().encodeToString(baos.toByteArray());
                                if (mimeType == null || mimeType.isEmpty()) mimeType = "image/png";
                                String dataUri = "data:" + mimeType + ";base64," + base64;
                                base = base.replace("cid:" + cid, dataUri);
                                base = base.replace("cid:<" + cid + ">", dataUri);
                            } catch (Exception ignored) {}
                        }
                    }
                }
                // tempMail is disposed on both the HTML and plain-text paths before returning.
                tempMail.dispose();
                return base;
            }
            String plain = tempMail.getBody();
            tempMail.dispose();
            if (plain != null && !plain.trim().isEmpty()) {
                // Plain text is escaped and wrapped in a pre-wrap div so its line breaks survive
                // inside the table cell.
                return "<div style='white-space:pre-wrap;'>" + esc(plain) + "</div>";
            }
        } catch (Exception ignored) {}
        // Null means no usable body or a conversion error. The callers then leave out the notes or
        // description row.
        return null;
    }


    /**
     * The value is trimmed. Null, empty and the literal strings "null" or "None", in any case, add
     * no row. Label and value are both escaped.
     */
    private void appendRow(StringBuilder sb, String label, String value) {
        if (value == null) return;
        String v = value.trim();
        if (v.isEmpty() || v.equalsIgnoreCase("null") || v.equalsIgnoreCase("None")) return;
        sb.append("<tr>")
          .append("<td style='font-weight:bold;color:#555;width:160px;vertical-align:top;'>").append(esc(label)).append("</td>")
          .append("<td>").append(esc(v)).append("</td>")
          .append("</tr>");
    }

    /** Render email contact field as "address (display name)" */
    private void appendEmailRowFull(StringBuilder sb, String label, com.aspose.email.MapiContactElectronicAddress email) {
        if (email == null) return;
        String addr = email.getEmailAddress();
        if (addr == null || addr.trim().isEmpty()) return;
        // Try to show "email (displayName)" if available
        String display = email.getDisplayName();
        String formatted = addr;
        if (display != null && !display.trim().isEmpty() && !display.equalsIgnoreCase(addr)) {
            formatted = addr + " (" + display.trim() + ")";
        }
        appendRow(sb, label, formatted);
    }

    /** Render structured postal address row */
    private void appendAddressRow(StringBuilder sb, String label, com.aspose.email.MapiContactPhysicalAddress addr) {
        // Non-empty parts are joined in street, city, state, postal code, country order. Example:
        // only city "Oslo" and country "Norway" give "Oslo, Norway". No part means no row.
        if (addr == null) return;
        java.util.List<String> parts = new java.util.ArrayList<>();
        if (addr.getStreet()         != null && !addr.getStreet().isEmpty())         parts.add(addr.getStreet());
        if (addr.getCity()           != null && !addr.getCity().isEmpty())           parts.add(addr.getCity());
        if (addr.getStateOrProvince() != null && !addr.getStateOrProvince().isEmpty()) parts.add(addr.getStateOrProvince());
        if (addr.getPostalCode()     != null && !addr.getPostalCode().isEmpty())     parts.add(addr.getPostalCode());
        if (addr.getCountry()        != null && !addr.getCountry().isEmpty())        parts.add(addr.getCountry());
        if (parts.isEmpty()) return;
        appendRow(sb, label, String.join(", ", parts));
    }

    /**
     * Null becomes "". & is replaced first so the entities added afterwards are not escaped twice.
     */
    private String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Safely read an arbitrary MAPI property by tag — returns null if not found or blank. */
    private String safeMapiStr(MapiMessage mapiMsg, long tag) {
        // Read errors and blank values both return null, and any other value comes back trimmed.
        try {
            String v = mapiMsg.getPropertyString(tag);
            return (v == null || v.trim().isEmpty()) ? null : v.trim();
        } catch (Exception ignored) { return null; }
    }

    /**
     * Streams one mbox archive into a subdirectory named after it. Each message passes the
     * per-archive cap, the license, the unread mark, the date filter and HTML enrichment before
     * processMailMessage. Any outer failure, including the license refusal, is rethrown as
     * "Archive processing failed: " plus the message.
     */
    protected void processMbox(String mboxPath, String currentOutputBase, String fromDate, String toDate, String extension, BackupReport report, boolean isIncludeAttachment) {
        // try-with-resources closes the reader even when the license check throws mid-archive.
        try (com.aspose.email.MboxStorageReader reader = com.aspose.email.MboxStorageReader.createReader(mboxPath, new com.aspose.email.MboxLoadOptions())) {
            File archiveFile = new File(mboxPath);
            
            String archiveName = archiveFile.getName();
            // The extension is cut at the last dot. Example: "work.2023.mbox" gives "work.2023",
            // and a name without a dot stays as it is.
            String archiveBase = archiveName.contains(".") ? archiveName.substring(0, archiveName.lastIndexOf('.')) : archiveName;
            
            cancelService.setCurrentFolder(archiveBase);
            
            String sanitizedArchiveBase = ExportUtility.sanitizeFileName(archiveBase);
            String targetDir = currentOutputBase + File.separator + sanitizedArchiveBase;

            // The whole message count is added before any message is read, so filtered, capped or
            // cancelled messages stay in total.
            report.total += reader.getTotalItemsCount();

            int conversionLimit = licensing.getConversionLimit();
            // Like the folder cap, this counts only successes and restarts for every archive.
            int itemsProcessedInThisMbox = 0;

            MailMessage msg;
            // The next message is read before the cancel flag is checked, so cancellation takes
            // effect between messages.
            while ((msg = reader.readNextMessage()) != null && !cancelService.isCancelBackup()) {
                // The message about to be skipped is disposed here because the break bypasses the
                // finally below.
                if (itemsProcessedInThisMbox >= conversionLimit) {
                    System.out.println("[LICENSING] Demo limit of " + conversionLimit + " reached for MBOX: " + mboxPath + ". Skipping remaining items.");
                    msg.dispose();
                    break;
                }

                // The license is asked once per message, always with the archive path as the item
                // key.
                if (!licensing.checkItemStatusOnAdd(mboxPath)) {
                    System.out.println("[LICENSING] License limit reached for MBOX item in: " + mboxPath);
                    msg.dispose();
                    throw new RuntimeException("License limit reached");
                }

                try {
                    // Mark unread messages
                    boolean isUnread = false;
                    try {
                        com.aspose.email.MapiMessage tempMapi = com.aspose.email.MapiMessage.fromMailMessage(msg);
                        if (tempMapi != null) {
                            // This uses the same unread rule as processSingleFile: flag bit 0
                            // clear and a Status header present.
                            isUnread = (tempMapi.getFlags() & 1) == 0 && msg.getHeaders().get("Status") != null;
                            tempMapi.dispose();
                        }
                    } catch (Exception ignored) {}

                    if (isUnread) {
                        msg.getHeaders().set("X-Unread", "1");
                    }

                    // Messages the filter rejects are counted neither as success nor as failure.
                    if (FilterUtility.shouldInclude(msg, fromDate, toDate)) {
                        try {
                            // The HTML body is replaced only when the utility returns non-empty
                            // HTML. Any error keeps the original body.
                            com.aspose.email.MapiMessage tempMapi = com.aspose.email.MapiMessage.fromMailMessage(msg);
                            if (tempMapi != null) {
                                String enrichedHtml = MapiHtmlUtils.getEnrichedHtmlBody(tempMapi);
                                if (enrichedHtml != null && !enrichedHtml.isEmpty()) {
                                    msg.setHtmlBody(enrichedHtml);
                                }
                                tempMapi.dispose();
                            }
                        } catch (Exception ignored) {}

                        // This mapping must match the one in processSingleFile.
                        AttachmentDTO attachmentDTO = new AttachmentDTO();

                        if(extension.equalsIgnoreCase("msg") 
                        || extension.equalsIgnoreCase("eml") 
                        || extension.equalsIgnoreCase("emlx") 
                        || extension.equalsIgnoreCase("pst") 
                        || extension.equalsIgnoreCase("mbox")) {
                            attachmentDTO.setExcludeAttachment(isIncludeAttachment);  
                            attachmentDTO.setIncludeAttachment(!isIncludeAttachment);
                        } else {
                            attachmentDTO.setIncludeAttachment(isIncludeAttachment);
                            attachmentDTO.setExcludeAttachment(!isIncludeAttachment);
                        }
                        // The returned path is ignored here. Success means only that no exception
                        // was thrown.
                        processMailMessage(msg, targetDir, extension, attachmentDTO);
                        report.success++; cancelService.incrementSuccess();
                        itemsProcessedInThisMbox++;
                    }
                } catch (Exception e) { report.failed++; cancelService.incrementFailed(); }
                finally { msg.dispose(); }
            }
        } catch (Exception e) { throw new RuntimeException("Archive processing failed: " + e.getMessage()); }
    }

    /**
     * Builds a free file path from the sanitized subject, making sure the target directory exists
     * before returning it.
     */
    protected String getUniqueOutputPath(String dir, String subject, String ext) {
        String baseName = ExportUtility.sanitizeFileName(subject);
        // A sanitized name of "unnamed" or a blank one becomes "No_Subject".
        if (baseName.equals("unnamed") || baseName.trim().isEmpty()) {
            baseName = "No_Subject";
        }
        String path = PathUtils.ensureLongPath(dir + File.separator + baseName + ext);
        // Numbered suffixes start at 1. Example: when "Report.eml" exists, "Report_1.eml" is
        // tried, then "Report_2.eml", until one is free.
        int counter = 1; while (new File(path).exists()) { path = PathUtils.ensureLongPath(dir + File.separator + baseName + "_" + counter + ext); counter++; }
        // The directory is created only after the name is chosen. The existence checks above work
        // on a directory that may not exist yet.
        ExportUtility.makeDirs(dir); return path;
    }
}
