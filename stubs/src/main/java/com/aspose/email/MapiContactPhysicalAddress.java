// Stand-in for Aspose.Email's MapiContactPhysicalAddress (the library is served by no registry here).
package com.aspose.email;

public class MapiContactPhysicalAddress {

    private final String street;
    private final String city;
    private final String stateOrProvince;
    private final String postalCode;
    private final String country;

    /**
     * Read-only here; the library's class also offers setters and a no-argument constructor.
     */
    MapiContactPhysicalAddress(String street, String city, String stateOrProvince, String postalCode, String country) {
        this.street = street;
        this.city = city;
        this.stateOrProvince = stateOrProvince;
        this.postalCode = postalCode;
        this.country = country;
    }

    public String getStreet() { return street; }
    public String getCity() { return city; }
    public String getStateOrProvince() { return stateOrProvince; }
    public String getPostalCode() { return postalCode; }
    public String getCountry() { return country; }
}
