// Stand-in for Aspose.Email's MapiRecipient (the library is served by no registry here).
package com.aspose.email;

public class MapiRecipient {

    /** PR_RECIPIENT_TYPE: 1 To, 2 Cc, 3 Bcc. */
    final int type;
    final String emailAddress;
    private final String displayName;

    MapiRecipient(String displayName, String emailAddress, int type) {
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.type = type;
    }

    public String getDisplayName() { return displayName; }
}
