// Stand-in for Aspose.Email's Outlook items (the library is served by no registry here): an item, or a part of
// one, read from its message's MAPI properties.
package com.aspose.email;

import java.util.Date;

import org.apache.poi.hsmf.datatypes.NameIdChunks.PredefinedPropertySet;

public class MapiMessageItemBase {

    final MapiMessage msg;

    MapiMessageItemBase(MapiMessage msg) { this.msg = msg; }

    String text(int id) {
        return msg.value(id) instanceof String text ? text : null;
    }

    String namedText(PredefinedPropertySet propertySet, int lid) {
        return msg.named(propertySet, lid) instanceof String text ? text : null;
    }

    Date namedDate(PredefinedPropertySet propertySet, int lid) {
        return msg.named(propertySet, lid) instanceof Date date ? date : null;
    }
}
