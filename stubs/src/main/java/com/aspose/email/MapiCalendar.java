// Stand-in for Aspose.Email's MapiCalendar (the library is served by no registry here): an appointment's fields
// from its MAPI properties (MS-OXOCAL), named ones in PSETID_Appointment.
package com.aspose.email;

import static org.apache.poi.hsmf.datatypes.NameIdChunks.PredefinedPropertySet.PSETID_APPOINTMENT;

import java.util.Date;

public class MapiCalendar extends MapiMessageItemBase {

    MapiCalendar(MapiMessage msg) { super(msg); }

    public Date getStartDate() {
        Date start = namedDate(PSETID_APPOINTMENT, 0x820D);
        return start != null ? start : msg.getPropertyDateTime(0x00600040L);
    }

    public Date getEndDate() {
        Date end = namedDate(PSETID_APPOINTMENT, 0x820E);
        return end != null ? end : msg.getPropertyDateTime(0x00610040L);
    }

    public String getLocation() { return namedText(PSETID_APPOINTMENT, 0x8208); }

    /** Null when the appointment does not recur. */
    public MapiCalendarEventRecurrence getRecurrence() {
        MapiCalendarRecurrencePattern pattern = MapiCalendarRecurrencePattern.read(msg.named(PSETID_APPOINTMENT, 0x8216));
        return pattern != null ? new MapiCalendarEventRecurrence(pattern) : null;
    }

    public static class MapiCalendarEventRecurrence {
        private final MapiCalendarRecurrencePattern recurrencePattern;

        MapiCalendarEventRecurrence(MapiCalendarRecurrencePattern recurrencePattern) { this.recurrencePattern = recurrencePattern; }

        public MapiCalendarRecurrencePattern getRecurrencePattern() { return recurrencePattern; }
    }
}
