/*
 * Tests SecurityService login, lockout, sessions and permission checks, with users held in a map.
 * A persistence proxy finds users by name or id in that map, gives back the argument of updateUser
 * as it is and throws on any other call. So the service works on the same User objects the tests
 * hold, and the assertions read them directly. The configuration locks a user out after 3 failed
 * logins and sets an unlock period of 3600, which the lockout test treats as one hour.
 */
package com.tordarel.server.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.junit.Before;
import org.junit.Test;

import com.tordarel.server.config.ServerConfigurations;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.exceptions.OperationSecurityException;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.persistent.SandboxPermission.PermissionType;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;

/**
 * Login and sessions of the server's own users (POST /login, SOAP login) and the
 * permission checks behind the jobs; the users live in an in-memory stand-in of the system
 * database, the configuration is the bundled one with a lockout after 3 failed logins.
 */
public class SecurityServiceTest {

	/**
	 * One constant serves both the configuration and the loop that triggers the lockout, so the
	 * two agree.
	 */
	private static final int LOCKOUT_ATTEMPTS = 3;

	private final Map<String, User> users = new HashMap<>();
	private SecurityService security;

	@Before
	public void setUp() {
		PersistenceService persistence = (PersistenceService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PersistenceService.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "findUserByUsername":
						return users.get((String) args[0]);
					case "findUser":
						// Returns null when no stored user has the id.
						return users.values().stream().filter(u -> u.getId() == (Long) args[0]).findFirst().orElse(null);
					case "updateUser":
						// Gives back the same object without copying, so the test's User shows
						// whatever the service saved, such as a new hash or a lock.
						return args[0];
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
		Map<String, String> configuration = new HashMap<>();
		configuration.put("security.lockout.login.attempts", Integer.toString(LOCKOUT_ATTEMPTS));
		configuration.put("security.lockout.unlock.period", "3600");
		security = new SecurityService();
		security.setPersistenceService(persistence);
		security.setConfiguration(ServerConfigurations.load(ServerConfigurations.PROJECT_WEBAPP, configuration));
	}

	/**
	 * Stores the user under its name in the CLOVER authentication domain; the groups go into a
	 * modifiable list.
	 */
	private User user(long id, String name, String storedHash, UserGroup... groups) {
		User user = new User();
		user.setId(id);
		user.setUsername(name);
		user.setDomain(AuthType.CLOVER.getName());
		user.setPassword(storedHash);
		user.setStandardGroups(new java.util.ArrayList<>(List.of(groups)));
		users.put(name, user);
		return user;
	}

	private static String pbkdf2(String password) throws Exception {
		return new Pbkdf2PasswordHasher(HashAlgorithmType.PBKDF2WithHmacSHA512, "SHA512", 512, 16, 20000).hash(password.toCharArray());
	}

	private static UserGroup group(String code, Operation... operations) {
		UserGroup group = new UserGroup();
		group.setCode(code);
		for (Operation operation : operations) {
			group.addOperationPermission(operation);
		}
		return group;
	}

	@Test
	public void loginWithTheRightPasswordOpensASession() throws Exception {
		User alice = user(10, "alice", pbkdf2("s3cret"));

		String token = security.login("alice", "s3cret", "127.0.0.1");

		assertTrue(security.isSessionTokenValid(token));
		assertEquals(alice.getId(), security.getUserBySessionToken(token).getId());
	}

	@Test
	public void legacyMd5HashLogsInAndIsReplacedByPbkdf2() throws Exception {
		// A bare hex MD5 digest, with no algorithm id in front of it.
		String md5 = Hex.encodeHexString(MessageDigest.getInstance("MD5").digest("s3cret".getBytes(StandardCharsets.UTF_8)));
		User bob = user(11, "bob", md5);

		security.login("bob", "s3cret", "127.0.0.1");

		// After one successful login the stored hash starts with the SHA-512 PBKDF2 id. The second
		// login shows that the rewritten hash still accepts the password.
		assertTrue(bob.getPassword(), bob.getPassword().startsWith(HashAlgorithmType.PBKDF2WithHmacSHA512.getId()));
		security.login("bob", "s3cret", "127.0.0.1");
	}

	@Test
	public void failedLoginsLockTheUserOutForTheUnlockPeriod() throws Exception {
		User carol = user(12, "carol", pbkdf2("s3cret"));

		// Three wrong passwords reach the configured limit and lock the account.
		for (int i = 0; i < LOCKOUT_ATTEMPTS; i++) {
			assertLoginRefused("carol", "wrong");
		}

		assertTrue(carol.isLocked());
		// While the account is locked, even the right password is refused.
		assertLoginRefused("carol", "s3cret");

		// the unlock period (1 hour) is over
		carol.setTimeLocked(new java.util.Date(System.currentTimeMillis() - 2 * 3600 * 1000L));
		// Two hours back is past the 3600-second unlock period, so this correct login succeeds and
		// clears the lock.
		security.login("carol", "s3cret", "127.0.0.1");
		assertFalse(carol.isLocked());
	}

	@Test
	public void unknownAndDisabledUsersAreRefused() throws Exception {
		user(13, "dave", pbkdf2("s3cret")).setDisabled(true);

		// A disabled user with a valid password and an unknown username are both refused with
		// CloverSecurityException.
		assertLoginRefused("dave", "s3cret");
		assertLoginRefused("nobody", "s3cret");
	}

	private void assertLoginRefused(String username, String password) {
		try {
			security.login(username, password, "127.0.0.1");
			fail("login of " + username + " must be refused");
		} catch (CloverSecurityException expected) {
		}
	}

	@Test
	public void loggedOutOrIdleSessionsAreInvalid() throws Exception {
		user(14, "erin", pbkdf2("s3cret"));
		String loggedOut = security.login("erin", "s3cret", "127.0.0.1");

		security.logout(loggedOut);

		assertFalse(security.isSessionTokenValid(loggedOut));
		// Logout moves the token into the map of invalid tokens.
		assertTrue(security.getInvalidSessionTokens().containsKey(loggedOut));

		String idle = security.login("erin", "s3cret", "127.0.0.1");
		// Validity is set to 1 ms after login and the test then sleeps 20 ms, yet the token
		// expires. So validity is checked when the token is used, not fixed when it was issued.
		security.setValidityMillis(1);
		Thread.sleep(20);
		assertFalse(security.isSessionTokenValid(idle));
	}

	@Test
	public void sandboxPermissionsComeFromTheUsersGroups() {
		UserGroup readers = group("readers");
		// These users get no password; they never log in, and only their groups matter here.
		User reader = user(15, "frank", null, readers);
		User admin = user(16, "grace", null, group("admin", Operation.sandbox_unlimited_access));
		Sandbox sandbox = new Sandbox();
		sandbox.setCode("Examples");
		sandbox.addPermission(SandboxPermission.create(sandbox, readers, PermissionType.read));

		// frank can read through the readers group but cannot write. grace can write through
		// sandbox_unlimited_access without any permission on the sandbox. The system read-only
		// user cannot write.
		assertTrue(security.hasSandboxPermission(PermissionType.read, reader, sandbox));
		assertFalse(security.hasSandboxPermission(PermissionType.write, reader, sandbox));
		assertTrue(security.hasSandboxPermission(PermissionType.write, admin, sandbox));
		assertFalse(security.hasSandboxPermission(PermissionType.write, security.getSystemReadOnlyUser(), sandbox));
	}

	@Test
	public void operationChecksRefuseUsersWithoutThePermission() {
		User developer = user(17, "heidi", null, group("developers", Operation.execute_groovy));

		// Passes without an exception because the developers group grants execute_groovy;
		// configuration_all is not granted, so the next check throws OperationSecurityException.
		security.checkOperation(developer, Operation.execute_groovy);
		try {
			security.checkOperation(developer, Operation.configuration_all);
			fail("the operation is not among the user's permissions");
		} catch (OperationSecurityException expected) {
		}
	}
}
