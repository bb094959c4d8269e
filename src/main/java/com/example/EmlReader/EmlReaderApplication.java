/*
 * Starts the Spring application, then activates the Aspose email and Aspose words licenses from
 * one XML text held in the source, and finally logs the port reported by a LicensePortService
 * bean. The context is created first so that the bean lookup at the end can find the bean. A
 * failed activation is caught and logged, so startup still reaches the port lookup.
 */
package com.example.EmlReader;

import com.aspose.email.License;
import com.example.EmlReader.Service.LicensePortService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
public class EmlReaderApplication {

	private static final Logger logger = LoggerFactory.getLogger(EmlReaderApplication.class);

	public static void main(String[] args) {
		ConfigurableApplicationContext context = SpringApplication.run(EmlReaderApplication.class, args);

		try {
			// Both libraries receive the same license text, encoded as UTF-8 bytes.
			String Text = """

					<License>
					  <Data>
					    <LicensedTo>india</LicensedTo>
					    <EmailTo>licensee@mail.example</EmailTo>
					    <LicenseType>Developer OEM</LicenseType>
					    <LicenseNote>1 Developer And Unlimited Deployment Locations</LicenseNote>
					    <OrderID>YOUR_ORDER_ID</OrderID>
					    <UserID>YOUR_USER_ID</UserID>
					    <OEM>This is a redistributable license</OEM>
					    <Products>
					      <Product>Aspose.Total Product Family</Product>
					    </Products>
					    <EditionType>Professional</EditionType>
					    <SerialNumber>YOUR_SERIAL_NUMBER</SerialNumber>
					    <SubscriptionExpiry>20270720</SubscriptionExpiry>
					    <LicenseExpiry>20260820</LicenseExpiry>
					    <ExpiryNote>This is a temporary license for non-commercial use only and it will expire on 2026-08-20</ExpiryNote>
					    <LicenseVersion>3.0</LicenseVersion>
					    <LicenseInstructions>https://purchase.aspose.com/policies/use-license</LicenseInstructions>
					  </Data>
					  <Signature>YOUR_LICENSE_SIGNATURE</Signature>
					</License>""";

			// ✅ Create independent streams for each license
			InputStream emailStream = new ByteArrayInputStream(Text.getBytes(StandardCharsets.UTF_8));
			// Each library gets its own stream because reading moves a stream's position. If the
			// first setLicense used a shared stream, the second call would start at the end and
			// find no data.
			InputStream wordsStream = new ByteArrayInputStream(Text.getBytes(StandardCharsets.UTF_8));

			// Activate both Aspose license instances independently
			new License().setLicense(emailStream);
			new com.aspose.words.License().setLicense(wordsStream);

			logger.info("Lic activated successfully");

		} catch (Exception exception) {
			// Only the message is logged, not the stack trace, and execution continues without
			// either license being guaranteed.
			logger.error("Activation failed: {}", exception.getMessage());
		}

		// Look up the port service bean
		LicensePortService licensePortService = context.getBean(LicensePortService.class);
		// This lookup is outside the try block, so if there is no single LicensePortService bean,
		// the exception Spring throws leaves main.
		logger.info("License Port: {}", licensePortService.getPort());
	}
}
