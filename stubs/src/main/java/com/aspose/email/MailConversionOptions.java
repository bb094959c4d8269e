// Stand-in for Aspose.Email's MailConversionOptions (the library is served by no registry here): no option is read.
package com.aspose.email;

public class MailConversionOptions {
}
