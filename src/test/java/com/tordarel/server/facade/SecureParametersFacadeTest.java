/*
 * Takes the master password through its full cycle on the shared server. It is cleared first, so
 * the test starts without a password whatever earlier runs left behind. It is then set, used for
 * an encrypt and decrypt round trip, and cleared again.
 */
package com.tordarel.server.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.tordarel.server.TestServer;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.worker.commons.facade.api.Response;

/**
 * Secure parameters through the facade (Security page): nothing is encrypted until a
 * master password is set; then a value encrypts and decrypts back; clearing unsets it.
 */
public class SecureParametersFacadeTest {

	@Test
	public void masterPasswordEnablesEncryptionAndClearingUnsetsIt() {
		ServerFacade facade = TestServer.facade();
		String token = TestServer.login();
		// The result is not checked, because there may be no password to clear yet.
		facade.clearSecureParamPasswd(token);
		assertFalse(facade.isSecureMasterPasswordSet(token).getBean());
		assertTrue(facade.encryptText(token, "secret").isError());

		assertTrue(facade.updateSecureParamPasswd(token, "master-pass-123").isOk());
		assertTrue(facade.isSecureMasterPasswordSet(token).getBean());
		Response<String> encrypted = facade.encryptText(token, "secret");
		assertTrue(encrypted.toString(), encrypted.isOk());
		// The assertion message is the encrypted value itself, so a failure shows what came back.
		assertTrue(encrypted.getBean(), encrypted.getBean().startsWith("enc#"));
		// Decrypting the encrypted value must give back the original text exactly.
		assertEquals("secret", facade.decryptText(token, encrypted.getBean()).getBean());

		assertTrue(facade.clearSecureParamPasswd(token).isOk());
		assertFalse(facade.isSecureMasterPasswordSet(token).getBean());
	}
}
