/*
 * Carries two separate attachment flags to processMailMessage. The EML service reads only
 * excludeAttachment and the HTML service only includeAttachment; nothing here keeps the two
 * opposite.
 */
package com.example.EmlReader.dto;

public class AttachmentDTO {

    private boolean includeAttachment;
    private boolean excludeAttachment;

    public boolean isIncludeAttachment() { return includeAttachment; }
    public void setIncludeAttachment(boolean includeAttachment) { this.includeAttachment = includeAttachment; }
    public boolean isExcludeAttachment() { return excludeAttachment; }
    public void setExcludeAttachment(boolean excludeAttachment) { this.excludeAttachment = excludeAttachment; }
}
