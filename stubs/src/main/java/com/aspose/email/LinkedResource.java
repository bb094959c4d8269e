// Stand-in for Aspose.Email's LinkedResource (the library is served by no registry here): a part the HTML body shows inline.
package com.aspose.email;

public class LinkedResource extends AttachmentBase {

    LinkedResource(String name, String mediaType, String contentId, byte[] data) {
        super(name, mediaType, contentId, data);
    }
}
