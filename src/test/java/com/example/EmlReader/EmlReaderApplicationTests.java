/*
 * Starts the whole application on a free port, then checks its startup output and that the HTTP
 * server answers.
 */
package com.example.EmlReader;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class EmlReaderApplicationTests {

    @Test
    void startRefusesTheLicencesAndLogsThePortItServes(CapturedOutput output) throws Exception {
        // Port 0 lets the server take any free port, so the test reads the real port back from the
        // log.
        EmlReaderApplication.main(new String[] {"--server.port=0"});

        // The output must report a failed activation and must never show the success message.
        assertThat(output.getOut()).contains("Activation failed: ").doesNotContain("Lic activated successfully");
        Matcher port = Pattern.compile("License Port: (\\d+)").matcher(output.getOut());
        assertThat(port.find()).isTrue();
        // A real HTTP request rather than MockMvc proves that the logged port is the one being
        // served.
        HttpURLConnection status = (HttpURLConnection) URI.create("http://localhost:" + port.group(1) + "/api/backup/status").toURL().openConnection();
        assertThat(status.getResponseCode()).isEqualTo(200);
    }
}
