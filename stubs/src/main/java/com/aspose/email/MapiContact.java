// Stand-in for Aspose.Email's MapiContact (the library is served by no registry here): a contact's fields from its
// MAPI properties (MS-OXOCNTC), named ones in PSETID_Address.
package com.aspose.email;

import static org.apache.poi.hsmf.datatypes.NameIdChunks.PredefinedPropertySet.PSETID_ADDRESS;

public class MapiContact extends MapiMessageItemBase {

    /**
     * Built only from a loaded message in this stub; the library's MapiContact also has public
     * constructors that make a new contact from a name and address.
     */
    MapiContact(MapiMessage msg) { super(msg); }

    public NamePropertySet getNameInfo() { return new NamePropertySet(msg); }
    public ProfessionalPropertySet getProfessionalInfo() { return new ProfessionalPropertySet(msg); }
    public MapiContactTelephonePropertySet getTelephones() { return new MapiContactTelephonePropertySet(msg); }
    public ElectronicAddressPropertySet getElectronicAddresses() { return new ElectronicAddressPropertySet(msg); }
    public PersonalInfoPropertySet getPersonalInfo() { return new PersonalInfoPropertySet(msg); }
    public PhysicalAddressPropertySet getPhysicalAddresses() { return new PhysicalAddressPropertySet(msg); }

    public static class NamePropertySet extends MapiMessageItemBase {
        NamePropertySet(MapiMessage msg) { super(msg); }

        public String getDisplayName() { return text(0x3001); }
        public String getFileUnder() { return namedText(PSETID_ADDRESS, 0x8005); }
        public String getGivenName() { return text(0x3A06); }
        public String getMiddleName() { return text(0x3A44); }
        public String getSurname() { return text(0x3A11); }
    }

    public static class ProfessionalPropertySet extends MapiMessageItemBase {
        ProfessionalPropertySet(MapiMessage msg) { super(msg); }

        public String getCompanyName() { return text(0x3A16); }
        public String getDepartmentName() { return text(0x3A18); }
        public String getOfficeLocation() { return text(0x3A19); }
        public String getProfession() { return text(0x3A46); }
        public String getManagerName() { return text(0x3A4E); }
        public String getAssistant() { return text(0x3A30); }
    }

    public static class ElectronicAddressPropertySet extends MapiMessageItemBase {
        ElectronicAddressPropertySet(MapiMessage msg) { super(msg); }

        public MapiContactElectronicAddress getEmail1() { return address(0x8083, 0x8080); }
        public MapiContactElectronicAddress getEmail2() { return address(0x8093, 0x8090); }
        public MapiContactElectronicAddress getEmail3() { return address(0x80A3, 0x80A0); }

        private MapiContactElectronicAddress address(int addressLid, int displayNameLid) {
            return new MapiContactElectronicAddress(namedText(PSETID_ADDRESS, addressLid), namedText(PSETID_ADDRESS, displayNameLid));
        }
    }

    public static class PersonalInfoPropertySet extends MapiMessageItemBase {
        PersonalInfoPropertySet(MapiMessage msg) { super(msg); }

        public String getPersonalHomePage() { return text(0x3A50); }
        public String getInstantMessagingAddress() { return namedText(PSETID_ADDRESS, 0x8062); }
        public String getSpouseName() { return text(0x3A48); }
        public String getHobbies() { return text(0x3A43); }

        public String[] getChildren() {
            Object children = msg.value(0x3A58);
            return children instanceof String one ? new String[] {one} : children instanceof String[] many ? many : null;
        }

        /** 1 female, 2 male, 0 unspecified. */
        public int getGender() {
            return msg.value(0x3A4D) instanceof Number gender ? gender.intValue() : 0;
        }
    }

    public static class PhysicalAddressPropertySet extends MapiMessageItemBase {
        PhysicalAddressPropertySet(MapiMessage msg) { super(msg); }

        public MapiContactPhysicalAddress getWorkAddress() { return address(0x3A29, 0x3A27, 0x3A28, 0x3A2A, 0x3A26); }
        public MapiContactPhysicalAddress getHomeAddress() { return address(0x3A5D, 0x3A59, 0x3A5C, 0x3A5B, 0x3A5A); }
        public MapiContactPhysicalAddress getOtherAddress() { return address(0x3A63, 0x3A5F, 0x3A62, 0x3A61, 0x3A60); }

        private MapiContactPhysicalAddress address(int street, int city, int state, int postalCode, int country) {
            return new MapiContactPhysicalAddress(text(street), text(city), text(state), text(postalCode), text(country));
        }
    }
}
