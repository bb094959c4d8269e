// Stand-in for Aspose.Email's MapiTask (the library is served by no registry here): a task's fields from its MAPI
// properties (MS-OXOTASK), named ones in PSETID_Task.
package com.aspose.email;

import static org.apache.poi.hsmf.datatypes.NameIdChunks.PredefinedPropertySet.PSETID_TASK;

import java.util.Date;

public class MapiTask extends MapiMessageItemBase {

    MapiTask(MapiMessage msg) { super(msg); }

    public String getSubject() { return msg.getSubject(); }
    public MapiTaskUsers getUsers() { return new MapiTaskUsers(msg); }

    /** 0 not started, 1 in progress, 2 complete, 3 waiting on others, 4 deferred. */
    public int getStatus() {
        return msg.named(PSETID_TASK, 0x8101) instanceof Number status ? status.intValue() : 0;
    }

    public int getPercentComplete() {
        return msg.named(PSETID_TASK, 0x8102) instanceof Number done ? (int) Math.round(done.doubleValue() * 100) : 0;
    }

    public Date getStartDate() { return namedDate(PSETID_TASK, 0x8104); }
    public Date getDueDate() { return namedDate(PSETID_TASK, 0x8105); }
    public Date getDateCompleted() { return namedDate(PSETID_TASK, 0x810F); }

    /** PR_IMPORTANCE: 0 low, 1 normal, 2 high. */
    public int getPriority() {
        return msg.value(0x0017) instanceof Number importance ? importance.intValue() : 1;
    }

    public MapiCalendarRecurrencePattern getRecurrence() {
        return MapiCalendarRecurrencePattern.read(msg.named(PSETID_TASK, 0x8116));
    }
}
