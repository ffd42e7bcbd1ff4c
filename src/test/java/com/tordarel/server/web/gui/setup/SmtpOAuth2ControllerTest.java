/*
 * Loads an OAuth2 provider and scopes into a new controller through the second configuration map
 * and checks that getConfigProperties returns both under the same keys.
 */
package com.tordarel.server.web.gui.setup;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** SMTP OAuth2 settings of the setup page: what is loaded is saved again unchanged. */
public class SmtpOAuth2ControllerTest {

	@Test
	public void loadedProviderIsSavedAgain() {
		Map<String, String> clover = new HashMap<>();
		clover.put("clover.smtp.oauth2.provider", "GOOGLE");
		clover.put("clover.smtp.oauth2.scopes", "https://mail.google.com/");

		SmtpOAuth2Controller controller = new SmtpOAuth2Controller();
		// The first map is empty, so the values can only come from the second.
		controller.loadConfiguration(Collections.emptyMap(), clover);

		Map<String, String> saved = controller.getConfigProperties();
		assertEquals("GOOGLE", saved.get("clover.smtp.oauth2.provider"));
		assertEquals("https://mail.google.com/", saved.get("clover.smtp.oauth2.scopes"));
	}
}
