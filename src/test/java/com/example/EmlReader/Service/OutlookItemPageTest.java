/*
 * Checks the HTML that buildEnrichedMailMessage produces for Outlook items loaded from .msg
 * resources. Each test searches the body for label and value table cells rather than comparing
 * whole pages.
 */
package com.example.EmlReader.Service;

import static org.assertj.core.api.Assertions.assertThat;

import com.aspose.email.MapiMessage;

import java.io.InputStream;

import org.junit.jupiter.api.Test;

/** The pages that buildEnrichedMailMessage makes of Outlook items read from .msg files. */
class OutlookItemPageTest {

    /**
     * Built with new, outside any Spring context, so this instance gets no injected dependencies.
     */
    private final HtmlBackupService service = new HtmlBackupService();

    private MapiMessage load(String name) throws Exception {
        // Fixtures come from /msg/ on the test classpath. The stream is closed as soon as
        // MapiMessage.load returns.
        try (InputStream in = getClass().getResourceAsStream("/msg/" + name)) {
            return MapiMessage.load(in);
        }
    }

    @Test
    void contactPageShowsItsPlainAndNamedFields() throws Exception {
        String html = service.buildEnrichedMailMessage(load("contact.msg"), "html").getHtmlBody();

        // The note is checked in escaped form, &lt;Royal&gt;, so angle brackets in the item show
        // as text on the page.
        assertThat(html).contains(">Ada Lovelace</h2>", "File As</td><td>Lovelace, Ada</td>", "Suffix</td><td>Jr.</td>",
                "Profession</td><td>Mathematician</td>", "Mobile</td><td>+44 7700 900000</td>",
                "Email 1</td><td>ada@engines.example (Ada (Work))</td>", "Children</td><td>Byron, Anne</td>",
                "Gender</td><td>Female</td>", "Home Address</td><td>12 St James's Square, London, United Kingdom</td>",
                "Met at the &lt;Royal&gt; Society.");
        // EML output keeps the plain item
        assertThat(service.buildEnrichedMailMessage(load("contact.msg"), "eml").getHtmlBody()).isNull();
    }

    @Test
    void appointmentPageShowsTimesPlaceAttendeesAndRecurrence() throws Exception {
        String html = service.buildEnrichedMailMessage(load("appointment.msg"), "html").getHtmlBody();

        // Start and End are matched only up to the year, so the time of day is not asserted.
        assertThat(html).contains(">Design review</h2>", "Start</td><td>Mar 02, 2026", "End</td><td>Mar 02, 2026",
                "Location</td><td>Room 4</td>", "Organizer</td><td>Grace Hopper</td>", "Attendees</td><td>Alan Turing</td>",
                "Recurrence</td><td>CalendarWeekly</td>", "Agenda: compilers.");
    }
}
