// Stand-in for Aspose.Email's MboxStorageReader (the library is served by no registry here): reads the messages
// of an MBOX archive one by one, each starting at a "From " line, ">From " lines unquoted.
package com.aspose.email;

import jakarta.mail.MessagingException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class MboxStorageReader implements AutoCloseable {

    private final Path path;
    // ISO-8859-1 maps every byte to one char, so each message's bytes come back unchanged
    private final BufferedReader reader;
    private boolean atEnd;

    private MboxStorageReader(Path path) throws IOException {
        this.path = path;
        this.reader = Files.newBufferedReader(path, StandardCharsets.ISO_8859_1);
        String line;
        do {
            line = reader.readLine();
        } while (line != null && !line.startsWith("From "));
        atEnd = line == null;
    }

    public static MboxStorageReader createReader(String path, MboxLoadOptions options) throws IOException {
        return new MboxStorageReader(Path.of(path));
    }

    public int getTotalItemsCount() throws IOException {
        try (Stream<String> lines = Files.lines(path, StandardCharsets.ISO_8859_1)) {
            return (int) lines.filter(line -> line.startsWith("From ")).count();
        }
    }

    /** The next message, or null after the last one. */
    public MailMessage readNextMessage() throws IOException, MessagingException {
        if (atEnd) return null;
        StringBuilder message = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null && !line.startsWith("From ")) {
            message.append(line.matches(">+From .*") ? line.substring(1) : line).append("\r\n");
        }
        atEnd = line == null;
        // The empty line that closes each message belongs to the archive
        if (message.toString().endsWith("\r\n\r\n")) message.setLength(message.length() - 2);
        return MailMessage.load(new ByteArrayInputStream(message.toString().getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
