// Stand-in for Aspose.Words' License (the library is served by no registry here): it accepts no licence.
package com.aspose.words;

import java.io.InputStream;

public class License {

    public void setLicense(InputStream stream) {
        throw new IllegalStateException("Aspose.Words stand-in: no licence can be set");
    }
}
