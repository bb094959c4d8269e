package com.example.EmlReader.utility;

import com.aspose.email.MailMessage;
import com.aspose.email.MapiMessage;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/** Keeps the messages whose date falls inside an inclusive day range (yyyy-MM-dd); a blank bound is open. */
public class FilterUtility {

    private static final long PR_CLIENT_SUBMIT_TIME = 0x00390040L;
    private static final long PR_MESSAGE_DELIVERY_TIME = 0x0E060040L;

    public static boolean shouldInclude(MapiMessage msg, String fromDate, String toDate) {
        Date date = msg.getPropertyDateTime(PR_CLIENT_SUBMIT_TIME);
        return isInRange(date != null ? date : msg.getPropertyDateTime(PR_MESSAGE_DELIVERY_TIME), fromDate, toDate);
    }

    public static boolean shouldInclude(MailMessage msg, String fromDate, String toDate) {
        return isInRange(msg.getDate(), fromDate, toDate);
    }

    /** An item without a date (a contact, say) is not judged by the range. */
    private static boolean isInRange(Date date, String fromDate, String toDate) {
        if (date == null) return true;
        LocalDate day = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        if (fromDate != null && !fromDate.isBlank() && day.isBefore(LocalDate.parse(fromDate.trim()))) return false;
        return toDate == null || toDate.isBlank() || !day.isAfter(LocalDate.parse(toDate.trim()));
    }
}
