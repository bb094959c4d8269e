// Stand-in for Aspose.Email's AttachmentBase (the library is served by no registry here): one MIME part's data.
package com.aspose.email;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Content is held only as a byte array written out by save; the library's getContentStream is
 * absent here.
 */
public class AttachmentBase {

    private final String name;
    private final ContentType contentType;
    private final String contentId;
    private final byte[] data;

    AttachmentBase(String name, String mediaType, String contentId, byte[] data) {
        this.name = name;
        this.contentType = new ContentType(mediaType != null ? mediaType : "application/octet-stream");
        this.contentId = contentId;
        this.data = data;
    }

    public String getName() { return name; }
    public ContentType getContentType() { return contentType; }
    public String getContentId() { return contentId; }
    byte[] getData() { return data; }

    public void save(OutputStream out) throws IOException {
        out.write(data);
    }

    public static class ContentType {
        private final String mediaType;

        ContentType(String mediaType) { this.mediaType = mediaType; }

        public String getMediaType() { return mediaType; }
    }
}
