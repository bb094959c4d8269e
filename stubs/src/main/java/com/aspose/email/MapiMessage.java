// Stand-in for Aspose.Email's MapiMessage (the library is served by no registry here): an Outlook item's MAPI
// properties, read from a .msg file through Apache POI HSMF (named properties through its name-id mapping),
// or taken from a MailMessage.
package com.aspose.email;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MailDateFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.hsmf.datatypes.AttachmentChunks;
import org.apache.poi.hsmf.datatypes.ByteChunk;
import org.apache.poi.hsmf.datatypes.Chunk;
import org.apache.poi.hsmf.datatypes.ChunkBasedPropertyValue;
import org.apache.poi.hsmf.datatypes.MAPIProperty;
import org.apache.poi.hsmf.datatypes.NameIdChunks;
import org.apache.poi.hsmf.datatypes.PropertyValue;
import org.apache.poi.hsmf.datatypes.RecipientChunks;
import org.apache.poi.hsmf.datatypes.StringChunk;
import org.apache.poi.hsmf.exceptions.ChunkNotFoundException;

public class MapiMessage {

    private final MapiPropertyCollection properties = new MapiPropertyCollection();
    private final List<MapiRecipient> recipients = new ArrayList<>();
    private final List<AttachmentBase> attachments = new ArrayList<>();
    private NameIdChunks nameIds;

    public static MapiMessage load(InputStream in) throws IOException {
        MapiMessage msg = new MapiMessage();
        try (MAPIMessage source = new MAPIMessage(in)) {
            source.setReturnNullOnMissingChunk(true);
            source.guess7BitEncoding();
            msg.nameIds = source.getNameIdChunks();
            msg.read(source.getMainChunks().getRawProperties(), source.getMainChunks().getChunks());
            msg.put(0x1013, source.getHtmlBody());
            for (RecipientChunks recipient : source.getRecipientDetailsChunks()) {
                List<PropertyValue> type = recipient.getProperties().get(MAPIProperty.RECIPIENT_TYPE);
                msg.recipients.add(new MapiRecipient(recipient.getRecipientName(), recipient.getRecipientEmailAddress(),
                        type == null || type.isEmpty() ? 1 : ((Number) type.get(0).getValue()).intValue()));
            }
            for (AttachmentChunks attachment : source.getAttachmentFiles()) {
                // Embedded messages and OLE objects carry no plain data and are left out
                if (attachment.getAttachData() == null) continue;
                StringChunk name = attachment.getAttachLongFileName() != null ? attachment.getAttachLongFileName() : attachment.getAttachFileName();
                msg.attachments.add(new AttachmentBase(valueOf(name), valueOf(attachment.getAttachMimeTag()),
                        valueOf(attachment.getAttachContentId()), attachment.getAttachData().getValue()));
            }
        } catch (ChunkNotFoundException e) {
            throw new IOException(e);
        }
        return msg;
    }

    private static String valueOf(StringChunk chunk) {
        return chunk != null ? chunk.getValue() : null;
    }

    private void read(Map<MAPIProperty, PropertyValue> fixedValues, Chunk[] chunks) {
        fixedValues.forEach((property, value) -> {
            if (!(value instanceof ChunkBasedPropertyValue)) put(property.id, value.getValue());
        });
        for (Chunk chunk : chunks) {
            Object value = chunk instanceof StringChunk text ? text.getValue() : chunk instanceof ByteChunk data ? data.getValue() : null;
            Object earlier = value(chunk.getChunkId());
            // The values of a multi-valued string property come as chunks of one id, in order
            if (value instanceof String text && (earlier instanceof String || earlier instanceof String[])) {
                value = Stream.concat(earlier instanceof String[] list ? Stream.of(list) : Stream.of((String) earlier), Stream.of(text))
                        .toArray(String[]::new);
            }
            put(chunk.getChunkId(), value);
        }
    }

    private void put(int id, Object value) {
        if (value instanceof Calendar calendar) value = calendar.getTime();
        if (value != null) properties.put(id, new MapiProperty(value));
    }

    Object value(int id) {
        MapiProperty property = properties.get(id);
        return property != null ? property.value : null;
    }

    /** The value of a named property, found by its property set and numeric id. */
    Object named(NameIdChunks.PredefinedPropertySet propertySet, int lid) {
        long tag = nameIds != null ? nameIds.getPropertyTag(propertySet.getClassID(), null, lid) : 0;
        return tag != 0 ? value((int) tag) : null;
    }

    public static MapiMessage fromMailMessage(MailMessage mail) {
        MapiMessage msg = new MapiMessage();
        // In this stub, the To header only fills PR_DISPLAY_TO; no recipient is built from it, so
        // getRecipients stays empty. The real conversion builds the recipient table.
        msg.put(0x001A, "IPM.Note");
        msg.put(0x0037, mail.getSubject());
        msg.put(0x0C1A, mail.getFrom());
        msg.put(0x0E04, mail.getTo());
        msg.put(0x0039, mail.getDate());
        msg.put(0x1000, mail.getBody());
        msg.put(0x1013, mail.getHtmlBody());
        // PR_MESSAGE_FLAGS: MSGFLAG_READ where the mailbox's Status header holds R
        String status = mail.getHeaders().get("Status");
        msg.put(0x0E07, status != null && status.contains("R") ? 1 : 0);
        msg.attachments.addAll(mail.getLinkedResources());
        msg.attachments.addAll(mail.getAttachments());
        return msg;
    }

    /**
     * The options argument is not read in this stub, unlike the real conversion, which takes its
     * settings from it.
     */
    public MailMessage toMailMessage(MailConversionOptions options) {
        MailMessage mail = new MailMessage();
        mail.setSubject(getSubject());
        mail.setBody(getBody());
        mail.setHtmlBody(getBodyHtml());
        try {
            String sender = getPropertyString(0x5D01001FL);
            if (sender == null) sender = getPropertyString(0x0C1F001FL);
            if (sender != null || getSenderName() != null) {
                mail.getHeaders().set("From", new InternetAddress(sender != null ? sender : "", getSenderName(), "UTF-8").toString());
            }
            String to = addresses(1);
            if (to != null) mail.getHeaders().set("To", to);
            String cc = addresses(2);
            if (cc != null) mail.getHeaders().set("Cc", cc);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        Date date = getPropertyDateTime(0x00390040L);
        if (date == null) date = getPropertyDateTime(0x0E060040L);
        if (date != null) mail.getHeaders().set("Date", new MailDateFormat().format(date));
        String html = getBodyHtml();
        for (AttachmentBase part : attachments) {
            String type = part.getContentType().getMediaType();
            if (part.getContentId() != null && html != null && html.contains("cid:" + part.getContentId())) {
                mail.getLinkedResources().add(new LinkedResource(part.getName(), type, part.getContentId(), part.getData()));
            } else {
                mail.getAttachments().add(new Attachment(part.getName(), type, part.getContentId(), part.getData()));
            }
        }
        return mail;
    }

    private String addresses(int recipientType) throws UnsupportedEncodingException {
        List<String> list = new ArrayList<>();
        for (MapiRecipient recipient : recipients) {
            if (recipient.type != recipientType) continue;
            String address = recipient.emailAddress != null ? recipient.emailAddress : "";
            list.add(new InternetAddress(address, recipient.getDisplayName(), "UTF-8").toString());
        }
        return list.isEmpty() ? null : String.join(", ", list);
    }

    /** PR_MESSAGE_FLAGS; bit 0 is set when the message was read. */
    public int getFlags() {
        return value(0x0E07) instanceof Number flags ? flags.intValue() : 0;
    }

    public String getMessageClass() { return getPropertyString(0x001A001FL); }
    public String getSubject() { return getPropertyString(0x0037001FL); }
    public String getBody() { return getPropertyString(0x1000001FL); }
    public String getBodyHtml() { return getPropertyString(0x1013001FL); }
    public String getSenderName() { return getPropertyString(0x0C1A001FL); }
    public String getDisplayTo() { return getPropertyString(0x0E04001FL); }
    public List<MapiRecipient> getRecipients() { return recipients; }
    public MapiPropertyCollection getProperties() { return properties; }

    public String getPropertyString(long tag) {
        MapiProperty property = properties.get_Item(tag);
        return property != null ? property.getString() : null;
    }

    public Date getPropertyDateTime(long tag) {
        return value((int) (tag >>> 16)) instanceof Date date ? date : null;
    }

    /** The contact, appointment, task or journal entry this message holds, by its message class; null for others. */
    public MapiMessageItemBase toMapiMessageItem() {
        // Sticky notes and distribution lists give null in this stub. The real library returns
        // items for them as well.
        String messageClass = getMessageClass() != null ? getMessageClass() : "";
        if (messageClass.startsWith("IPM.Contact")) return new MapiContact(this);
        if (messageClass.startsWith("IPM.Appointment") || messageClass.startsWith("IPM.Schedule")) return new MapiCalendar(this);
        if (messageClass.startsWith("IPM.Task")) return new MapiTask(this);
        if (messageClass.startsWith("IPM.Activity")) return new MapiJournal(this);
        return null;
    }

    /** Nothing is held outside the Java heap. */
    public void dispose() {
    }
}
