// Stand-in for Aspose.Email's recurrence patterns (the library is served by no registry here): read from the
// RecurrencePattern structure that starts a recurrence blob (MS-OXOCAL).
package com.aspose.email;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MapiCalendarRecurrencePattern {

    private final int patternType;
    private final long period;

    MapiCalendarRecurrencePattern(int patternType, long period) {
        this.patternType = patternType;
        this.period = period;
    }

    /** 0 day, 1 week, 2 month, 3 year. */
    public int getPatternType() { return patternType; }
    /** Days between daily occurrences, else weeks or months. */
    public long getPeriod() { return period; }

    /** The pattern of a recurrence blob (frequency at byte 4, period at byte 14); null for none or an unknown one. */
    static MapiCalendarRecurrencePattern read(Object blob) {
        if (!(blob instanceof byte[] data) || data.length < 18) return null;
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        long period = buffer.getInt(14) & 0xFFFFFFFFL;
        switch (buffer.getShort(4)) {
            case 0x200A: return new MapiCalendarDailyRecurrencePattern(period / 1440); // minutes for daily ones
            case 0x200B: return new MapiCalendarWeeklyRecurrencePattern(period);
            case 0x200C: return new MapiCalendarMonthlyRecurrencePattern(period);
            case 0x200D: return new MapiCalendarYearlyRecurrencePattern(period);
            default: return null;
        }
    }

    public static class MapiCalendarDailyRecurrencePattern extends MapiCalendarRecurrencePattern {
        MapiCalendarDailyRecurrencePattern(long period) { super(0, period); }
    }

    public static class MapiCalendarWeeklyRecurrencePattern extends MapiCalendarRecurrencePattern {
        MapiCalendarWeeklyRecurrencePattern(long period) { super(1, period); }
    }

    public static class MapiCalendarMonthlyRecurrencePattern extends MapiCalendarRecurrencePattern {
        MapiCalendarMonthlyRecurrencePattern(long period) { super(2, period); }
    }

    public static class MapiCalendarYearlyRecurrencePattern extends MapiCalendarRecurrencePattern {
        MapiCalendarYearlyRecurrencePattern(long period) { super(3, period); }
    }
}
