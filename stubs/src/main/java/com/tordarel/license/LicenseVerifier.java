/*
 * Stand-in for the maker's licence library: checks the signature of a licence against the public
 * keys the library trusts. This stand-in ships no trusted key and offers no way to add one, so
 * no signature verifies and no licence is ever valid; the server then runs unlicensed.
 */
package com.tordarel.license;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Collections;
import java.util.List;

final class LicenseVerifier {

	static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	private static final List<PublicKey> TRUSTED_KEYS = Collections.emptyList();

	private LicenseVerifier() {
	}

	/**
	 * @param signedContent the canonical licence content
	 * @param signature the signature bytes, may be null
	 * @return true when one of the trusted keys verifies the signature
	 */
	static boolean verify(String signedContent, byte[] signature) {
		if (signature == null || signature.length == 0) {
			return false;
		}
		for (PublicKey key : TRUSTED_KEYS) {
			try {
				Signature s = Signature.getInstance(SIGNATURE_ALGORITHM);
				s.initVerify(key);
				s.update(signedContent.getBytes(StandardCharsets.UTF_8));
				if (s.verify(signature)) {
					return true;
				}
			} catch (GeneralSecurityException e) {
				// a key or signature that does not fit counts as not verified
			}
		}
		return false;
	}
}
