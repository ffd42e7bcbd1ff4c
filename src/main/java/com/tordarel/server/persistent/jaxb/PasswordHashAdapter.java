/*
 * Implements the adapter's encryption step by hashing the password's characters with the hasher
 * from HashAlgorithmRegistry.getInstance().
 */
package com.tordarel.server.persistent.jaxb;

import com.tordarel.server.security.HashAlgorithmRegistry;

public class PasswordHashAdapter extends AbstractPasswordAdapter {
	
	@Override
	protected String encryptPassword(String password) throws Exception {
		return HashAlgorithmRegistry.getInstance().getPasswordHasher().hashPassword(password.toCharArray());
	}

}
