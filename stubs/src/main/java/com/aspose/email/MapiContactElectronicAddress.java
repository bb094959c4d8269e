// Stand-in for Aspose.Email's MapiContactElectronicAddress (the library is served by no registry here).
package com.aspose.email;

public class MapiContactElectronicAddress {

    private final String emailAddress;
    private final String displayName;

    MapiContactElectronicAddress(String emailAddress, String displayName) {
        this.emailAddress = emailAddress;
        this.displayName = displayName;
    }

    public String getEmailAddress() { return emailAddress; }
    public String getDisplayName() { return displayName; }
}
