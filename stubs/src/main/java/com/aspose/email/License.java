// Stand-in for Aspose.Email's License (the library is served by no registry here): it accepts no licence.
package com.aspose.email;

import java.io.InputStream;

public class License {

    public void setLicense(InputStream stream) {
        throw new IllegalStateException("Aspose.Email stand-in: no licence can be set");
    }
}
