// Stand-in for Aspose.Email's Attachment (the library is served by no registry here).
package com.aspose.email;

public class Attachment extends AttachmentBase {

    Attachment(String name, String mediaType, String contentId, byte[] data) {
        super(name, mediaType, contentId, data);
    }
}
