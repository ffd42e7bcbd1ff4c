/*
 * Checks hashing and verification with a PBKDF2 hasher using SHA-512. It also checks the lookup of
 * hash algorithm types by id.
 */
package com.tordarel.server.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.NoSuchAlgorithmException;

import org.junit.Test;

/**
 * The salted password hashes of user accounts (login): a hash names its algorithm by
 * its "#0n" id, is salted anew each time and verifies only the password it was made of.
 */
public class Pbkdf2PasswordHasherTest {

	private static Pbkdf2PasswordHasher sha512() throws NoSuchAlgorithmException {
		return new Pbkdf2PasswordHasher(HashAlgorithmType.PBKDF2WithHmacSHA512, "SHA512", 512, 16, 1000);
	}

	@Test
	public void hashCarriesTheAlgorithmIdAndVerifiesOnlyItsPassword() throws Exception {
		Pbkdf2PasswordHasher hasher = sha512();

		String hash = hasher.hash("s3cret".toCharArray());

		assertTrue(hash, hash.startsWith("#02"));
		assertTrue(hasher.verify(hash, "s3cret".toCharArray()));
		// Only the case of the first letter differs, so verification is case-sensitive.
		assertFalse(hasher.verify(hash, "S3cret".toCharArray()));
	}

	@Test
	public void everyHashHasItsOwnSalt() throws Exception {
		Pbkdf2PasswordHasher hasher = sha512();

		String first = hasher.hash("s3cret".toCharArray());
		String second = hasher.hash("s3cret".toCharArray());

		// The same password gives different strings, so the random salt is part of the output;
		// verify still accepts the later hash.
		assertNotEquals(first, second);
		assertTrue(hasher.verify(second, "s3cret".toCharArray()));
	}

	@Test
	public void algorithmsAreFoundByTheirShortIdOnly() throws Exception {
		assertEquals(HashAlgorithmType.PBKDF2WithHmacSHA1, HashAlgorithmType.fromId("#01"));
		// A plain name such as MD5 works as an id, but the PBKDF2 types are found only by their
		// "#0n" id. An id no type has, such as #03, and null both throw NoSuchAlgorithmException.
		assertEquals(HashAlgorithmType.MD5, HashAlgorithmType.fromId("MD5"));
		for (String id : new String[] { "PBKDF2WithHmacSHA512", "#03", null }) {
			try {
				HashAlgorithmType.fromId(id);
				fail("no algorithm has the id " + id);
			} catch (NoSuchAlgorithmException expected) {
			}
		}
	}
}
