/*
 * Writes each message as an .html page named from its subject. When includeAttachment is set, it
 * also writes every attachment as its own file in the same folder. Each path is made unique
 * through getUniqueOutputPath, and the extension argument is not read.
 */
package com.example.EmlReader.Service;

import com.aspose.email.Attachment;
import com.aspose.email.MailMessage;
import com.example.EmlReader.dto.AttachmentDTO;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.springframework.stereotype.Service;

/** Saves each message as an .html page, its attachments beside it when they are included. */
@Service
public class HtmlBackupService extends BaseBackupService {

    @Override
    protected String processMailMessage(MailMessage msg, String outputDir, String extension, AttachmentDTO attachmentDTO) throws Exception {
        String path = getUniqueOutputPath(outputDir, msg.getSubject(), ".html");
        msg.save(path, com.aspose.email.SaveOptions.getDefaultHtml());
        if (attachmentDTO.isIncludeAttachment()) {
            for (int i = 0; i < msg.getAttachments().size(); i++) {
                Attachment att = msg.getAttachments().get_Item(i);
                // An attachment without a name is saved under the base name attachment.
                String name = att.getName() != null ? att.getName() : "attachment";
                int dot = name.lastIndexOf('.');
                // Splits at the last dot so the suffix is handed on separately: notes.txt gives
                // notes and .txt. A name with no dot, or only a leading one such as .profile,
                // passes whole with an empty suffix.
                String attPath = dot > 0 ? getUniqueOutputPath(outputDir, name.substring(0, dot), name.substring(dot))
                        : getUniqueOutputPath(outputDir, name, "");
                try (OutputStream out = new FileOutputStream(attPath)) {
                    att.save(out);
                }
            }
        }
        return path;
    }
}
