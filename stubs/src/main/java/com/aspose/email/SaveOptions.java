// Stand-in for Aspose.Email's SaveOptions (the library is served by no registry here): EML or an HTML page.
package com.aspose.email;

public class SaveOptions {

    final boolean html;

    private SaveOptions(boolean html) { this.html = html; }

    public static SaveOptions getDefaultEml() { return new SaveOptions(false); }
    public static SaveOptions getDefaultHtml() { return new SaveOptions(true); }
}
