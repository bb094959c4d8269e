// Stand-in for Aspose.Email's MapiContactTelephonePropertySet (the library is served by no registry here): a
// contact's phone numbers from its MAPI properties.
package com.aspose.email;

/**
 * Getters only, built from a message; the library's set also has setters and a public no-argument
 * constructor.
 */
public class MapiContactTelephonePropertySet extends MapiMessageItemBase {

    MapiContactTelephonePropertySet(MapiMessage msg) { super(msg); }

    public String getBusinessTelephoneNumber() { return text(0x3A08); }
    public String getBusiness2TelephoneNumber() { return text(0x3A1B); }
    public String getMobileTelephoneNumber() { return text(0x3A1C); }
    public String getHomeTelephoneNumber() { return text(0x3A09); }
    public String getHome2TelephoneNumber() { return text(0x3A2F); }
    public String getAssistantTelephoneNumber() { return text(0x3A2E); }
    public String getCompanyMainTelephoneNumber() { return text(0x3A57); }
    public String getCallbackTelephoneNumber() { return text(0x3A02); }
    public String getCarTelephoneNumber() { return text(0x3A1E); }
    public String getIsdnNumber() { return text(0x3A2D); }
    public String getOtherTelephoneNumber() { return text(0x3A1F); }
    public String getPagerTelephoneNumber() { return text(0x3A21); }
    public String getPrimaryTelephoneNumber() { return text(0x3A1A); }
    public String getRadioTelephoneNumber() { return text(0x3A1D); }
    public String getTtyTddPhoneNumber() { return text(0x3A4B); }
    public String getTelexNumber() { return text(0x3A2C); }
}
