// Stand-in for Aspose.Email's MapiTaskUsers (the library is served by no registry here): the people of a task, from
// its named properties in PSETID_Task (MS-OXOTASK).
package com.aspose.email;

import static org.apache.poi.hsmf.datatypes.NameIdChunks.PredefinedPropertySet.PSETID_TASK;

public class MapiTaskUsers extends MapiMessageItemBase {

    MapiTaskUsers(MapiMessage msg) { super(msg); }

    /** PidLidTaskOwner. */
    public String getOwner() { return namedText(PSETID_TASK, 0x811F); }
}
