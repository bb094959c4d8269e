/*
 * Writes each message as an .eml file under outputDir, named from its subject through
 * getUniqueOutputPath. The extension argument is not read, because .eml is fixed.
 */
package com.example.EmlReader.Service;

import com.aspose.email.MailMessage;
import com.example.EmlReader.dto.AttachmentDTO;

import org.springframework.stereotype.Service;

/** Saves each message as an .eml file. */
@Service
public class EmlBackupService extends BaseBackupService {

    @Override
    protected String processMailMessage(MailMessage msg, String outputDir, String extension, AttachmentDTO attachmentDTO) throws Exception {
        if (attachmentDTO.isExcludeAttachment()) {
            // The message's own collection is emptied before save, so the file holds no
            // attachments at all.
            msg.getAttachments().clear();
        }
        String path = getUniqueOutputPath(outputDir, msg.getSubject(), ".eml");
        msg.save(path, com.aspose.email.SaveOptions.getDefaultEml());
        return path;
    }
}
