/*
 * Turns a MAPI message body into one self-contained HTML string. In an HTML body, each inline
 * image referenced by cid: is replaced with a base64 data URI taken from the part that has that
 * content id. A plain-text body is escaped and wrapped in a pre block instead.
 */
package com.example.EmlReader.utility;

import com.aspose.email.AttachmentBase;
import com.aspose.email.MailMessage;
import com.aspose.email.MapiMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.springframework.web.util.HtmlUtils;

public class MapiHtmlUtils {

    /** The HTML body with inline cid: images made data: URIs, else the plain body as HTML, else null. */
    public static String getEnrichedHtmlBody(MapiMessage msg) throws IOException {
        String html = msg.getBodyHtml();
        if (html != null && !html.isBlank()) {
            // The conversion gives access to linked resources and attachments with their content
            // ids and bytes. The converted copy is disposed once the body has been rewritten.
            MailMessage mail = msg.toMailMessage(new com.aspose.email.MailConversionOptions());
            List<AttachmentBase> parts = new ArrayList<>(mail.getLinkedResources());
            parts.addAll(mail.getAttachments());
            for (AttachmentBase part : parts) {
                String cid = part.getContentId();
                if (cid == null || cid.isEmpty() || !html.contains("cid:" + cid)) continue;
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                part.save(data);
                // For a PNG part with id img1, every cid:img1 in the body becomes
                // data:image/png;base64, followed by the encoded bytes.
                html = html.replace("cid:" + cid, "data:" + part.getContentType().getMediaType() + ";base64,"
                        + Base64.getEncoder().encodeToString(data.toByteArray()));
            }
            mail.dispose();
            return html;
        }
        String plain = msg.getBody();
        if (plain == null || plain.isBlank()) return null;
        // Escaping keeps < and > as visible text, and pre keeps the line breaks.
        return "<html><body><pre>" + HtmlUtils.htmlEscape(plain) + "</pre></body></html>";
    }
}
