// Stand-in for Aspose.Email's MapiJournal (the library is served by no registry here): a journal entry's times
// from its MAPI properties (MS-OXOJRNL), in PSETID_Log.
package com.aspose.email;

import static org.apache.poi.hsmf.datatypes.NameIdChunks.PredefinedPropertySet.PSETID_LOG;

import java.util.Date;

public class MapiJournal extends MapiMessageItemBase {

    MapiJournal(MapiMessage msg) { super(msg); }

    public Date getStartTime() { return namedDate(PSETID_LOG, 0x8706); }
    public Date getEndTime() { return namedDate(PSETID_LOG, 0x8708); }
}
