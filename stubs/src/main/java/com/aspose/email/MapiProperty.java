// Stand-in for Aspose.Email's MapiProperty (the library is served by no registry here): one MAPI property value.
package com.aspose.email;

public class MapiProperty {

    final Object value;

    MapiProperty(Object value) { this.value = value; }

    public int getInt32() {
        return ((Number) value).intValue();
    }

    public String getString() {
        return value instanceof String text ? text : null;
    }
}
