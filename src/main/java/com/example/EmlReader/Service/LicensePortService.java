package com.example.EmlReader.Service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.stereotype.Service;

/** Tells the port the embedded HTTP server really listens on (also when started with port 0). */
@Service
public class LicensePortService {

    @Autowired private WebServerApplicationContext context;

    public int getPort() {
        return context.getWebServer().getPort();
    }
}
