// Stand-in for Aspose.Email's MailMessage (the library is served by no registry here): a MIME message read and
// written through Jakarta Mail, saved as EML or as an HTML page.
package com.aspose.email;

import jakarta.activation.DataHandler;
import jakarta.mail.Header;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetHeaders;
import jakarta.mail.internet.MailDateFormat;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MailMessage {

    private static final Session SESSION = Session.getInstance(new Properties());
    private static final Pattern BODY_TAG = Pattern.compile("(?i)<body[^>]*>");

    private final HeaderCollection headers = new HeaderCollection();
    private final AttachmentCollection<Attachment> attachments = new AttachmentCollection<>();
    private final AttachmentCollection<LinkedResource> linkedResources = new AttachmentCollection<>();
    private final AttachmentCollection<AttachmentBase> alternateViews = new AttachmentCollection<>();
    private String body;
    private String htmlBody;

    public static MailMessage load(InputStream in) throws MessagingException, IOException {
        MimeMessage mime = new MimeMessage(SESSION, in);
        MailMessage msg = new MailMessage();
        for (Enumeration<Header> e = mime.getAllHeaders(); e.hasMoreElements();) {
            Header header = e.nextElement();
            String name = header.getName().toLowerCase();
            if (!name.startsWith("content-") && !name.equals("mime-version")) msg.headers.addHeader(header.getName(), header.getValue());
        }
        msg.read(mime, false);
        return msg;
    }

    private void read(Part part, boolean inAlternative) throws MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                read(multipart.getBodyPart(i), part.isMimeType("multipart/alternative"));
            }
            return;
        }
        String disposition = part.getDisposition();
        boolean isText = part.getFileName() == null && !Part.ATTACHMENT.equalsIgnoreCase(disposition);
        if (isText && part.isMimeType("text/plain") && body == null) {
            body = part.getContent().toString();
        } else if (isText && part.isMimeType("text/html") && htmlBody == null) {
            htmlBody = part.getContent().toString();
        } else {
            String name = part.getFileName() != null ? MimeUtility.decodeText(part.getFileName()) : null;
            String type = new ContentType(part.getContentType()).getBaseType().toLowerCase();
            String cid = ((MimePart) part).getContentID();
            cid = cid != null ? cid.replaceAll("^<|>$", "") : null;
            byte[] data = part.getInputStream().readAllBytes();
            if (inAlternative) alternateViews.add(new AttachmentBase(name, type, cid, data));
            else if (cid != null && !Part.ATTACHMENT.equalsIgnoreCase(disposition)) linkedResources.add(new LinkedResource(name, type, cid, data));
            else attachments.add(new Attachment(name, type, cid, data));
        }
    }

    /**
     * Only two outputs are written: the HTML page when options.html is set, otherwise EML. The
     * real MailMessage.save also writes MSG and other formats chosen through SaveOptions.
     */
    public void save(String path, SaveOptions options) throws MessagingException, IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            if (options.html) {
                // The byte order mark tells browsers the page is UTF-8 whatever charset its own markup names
                out.write(("\uFEFF" + toHtml()).getBytes(StandardCharsets.UTF_8));
            } else {
                toMime().writeTo(out);
            }
        }
    }

    private MimeMessage toMime() throws MessagingException {
        MimeMessage mime = new MimeMessage(SESSION) {
            @Override
            protected void updateMessageID() throws MessagingException {
                if (getHeader("Message-ID") == null) super.updateMessageID();
            }
        };
        for (Enumeration<Header> e = headers.getAllHeaders(); e.hasMoreElements();) {
            Header header = e.nextElement();
            mime.addHeader(header.getName(), header.getValue());
        }
        List<MimeBodyPart> views = new ArrayList<>();
        if (body != null || htmlBody == null) views.add(textPart(body != null ? body : "", "plain"));
        if (htmlBody != null) views.add(textPart(htmlBody, "html"));
        for (AttachmentBase view : alternateViews) views.add(dataPart(view, null));
        List<MimeBodyPart> related = new ArrayList<>(List.of(wrap(views, "alternative")));
        for (LinkedResource resource : linkedResources) related.add(dataPart(resource, Part.INLINE));
        List<MimeBodyPart> mixed = new ArrayList<>(List.of(wrap(related, "related")));
        for (Attachment attachment : attachments) mixed.add(dataPart(attachment, Part.ATTACHMENT));
        mime.setDataHandler(wrap(mixed, "mixed").getDataHandler());
        mime.saveChanges();
        return mime;
    }

    private static MimeBodyPart textPart(String text, String subtype) throws MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        part.setText(text, "UTF-8", subtype);
        return part;
    }

    private static MimeBodyPart dataPart(AttachmentBase source, String disposition) throws MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(source.getData(), source.getContentType().getMediaType())));
        if (disposition != null) part.setDisposition(disposition);
        if (source.getName() != null) part.setFileName(source.getName());
        if (source.getContentId() != null) part.setContentID("<" + source.getContentId() + ">");
        return part;
    }

    private static MimeBodyPart wrap(List<MimeBodyPart> parts, String subtype) throws MessagingException {
        if (parts.size() == 1) return parts.get(0);
        MimeBodyPart holder = new MimeBodyPart();
        holder.setContent(new MimeMultipart(subtype, parts.toArray(new MimeBodyPart[0])));
        return holder;
    }

    /**
     * A page with a block of From, To, Cc, Date and Subject, then the HTML body, its inline images embedded, or the
     * escaped plain one.
     */
    private String toHtml() {
        StringBuilder block = new StringBuilder("<table>");
        for (String label : new String[] {"From", "To", "Cc", "Date", "Subject"}) {
            String value = header(label);
            if (value != null && !value.isBlank()) {
                block.append("<tr><th align=\"left\">").append(label).append(":</th><td>").append(escape(value)).append("</td></tr>");
            }
        }
        block.append("</table><hr>");
        String page = htmlBody != null && !htmlBody.isBlank() ? htmlBody : "<pre>" + escape(body != null ? body : "") + "</pre>";
        // Inline images go into the page itself, which has no parts to point at
        for (LinkedResource resource : linkedResources) {
            if (resource.getContentId() == null) continue;
            page = page.replace("cid:" + resource.getContentId(), "data:" + resource.getContentType().getMediaType() + ";base64,"
                    + Base64.getEncoder().encodeToString(resource.getData()));
        }
        Matcher bodyTag = BODY_TAG.matcher(page);
        return bodyTag.find() ? page.substring(0, bodyTag.end()) + block + page.substring(bodyTag.end())
                : "<html><head><meta charset=\"utf-8\"></head><body>" + block + page + "</body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String header(String name) {
        String value = headers.getHeader(name, ", ");
        try {
            return value != null ? MimeUtility.decodeText(MimeUtility.unfold(value)) : null;
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public String getSubject() { return header("Subject"); }

    public void setSubject(String subject) {
        try {
            if (subject == null) headers.removeHeader("Subject");
            else headers.setHeader("Subject", MimeUtility.fold(9, MimeUtility.encodeText(subject, "UTF-8", null)));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Both return the decoded header text as one string. In the real library, getFrom gives a
     * MailAddress and getTo a MailAddressCollection.
     */
    public String getFrom() { return header("From"); }
    public String getTo() { return header("To"); }

    public Date getDate() {
        String date = headers.getHeader("Date", null);
        try {
            return date != null ? new MailDateFormat().parse(MimeUtility.unfold(date)) : null;
        } catch (ParseException e) {
            return null;
        }
    }

    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public String getHtmlBody() { return htmlBody; }
    public void setHtmlBody(String htmlBody) { this.htmlBody = htmlBody; }
    public HeaderCollection getHeaders() { return headers; }
    public AttachmentCollection<Attachment> getAttachments() { return attachments; }
    public AttachmentCollection<LinkedResource> getLinkedResources() { return linkedResources; }
    /**
     * Views here are plain AttachmentBase parts, not the real library's AlternateView objects.
     */
    public AttachmentCollection<AttachmentBase> getAlternateViews() { return alternateViews; }

    /** Nothing is held outside the Java heap. */
    public void dispose() {
    }

    public static class HeaderCollection extends InternetHeaders {
        public void set(String name, String value) {
            setHeader(name, value);
        }

        /** The header's values, comma-joined; null if the message has none. */
        public String get(String name) {
            return getHeader(name, ",");
        }
    }
}
