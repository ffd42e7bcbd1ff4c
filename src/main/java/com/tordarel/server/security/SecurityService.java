package com.tordarel.server.security;

import com.onelogin.saml2.Auth;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.exceptions.ConnectorNoExecutePermissionException;
import com.tordarel.server.facade.api.exceptions.ConnectorNoReadPermissionException;
import com.tordarel.server.facade.api.exceptions.OperationSecurityException;
import com.tordarel.server.facade.api.exceptions.SandboxSecurityException;
import com.tordarel.server.facade.api.exceptions.SecretManagerNotFoundException;
import com.tordarel.server.facade.api.exceptions.SecretSecurityException;
import com.tordarel.server.facade.api.listing.SecretManagerFilter;
import com.tordarel.server.facade.api.listing.UserFilter;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.library.DataConnector;
import com.tordarel.server.library.DataSource;
import com.tordarel.server.library.DataTarget;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.persistent.SandboxPermission.PermissionType;
import com.tordarel.server.persistent.SecretManager;
import com.tordarel.server.persistent.SecretManagerPermission;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.jetel.util.string.UnicodeBlanks;

/**
 * Security of the server (bean "security"): logins and session tokens of users, tokens between
 * cluster nodes and for jobs on workers, the built-in users, creation of users and groups, and
 * the checks of operation, sandbox, connector and secret manager permissions.
 * <p>
 * Sessions live in memory: a token is valid while it is used at least once per validity period
 * (sliding). Logged-out tokens are remembered for one period so that other cluster nodes learn
 * of them (getInvalidSessionTokens / restoreInvalidSessionTokens).
 * <p>
 * Users of the server's own domain are checked against the password hash in the users table
 * (HashAlgorithmRegistry); LDAP users against the LDAP server, when LDAP is an allowed domain.
 * After security.lockout.login.attempts failed logins (0 = never) within
 * security.lockout.reset.period seconds a user is locked for security.lockout.unlock.period
 * seconds.
 */
public class SecurityService {

	private static final Logger log = Logger.getLogger(SecurityService.class);

	public static final String ADMIN_GROUP_CODE = "admin";
	public static final String ALL_USERS_GROUP_CODE = "all_users";
	private static final String HMAC = "HmacSHA256";
	private static final int MAX_RECENT_ACCESSES = 100;
	private static final long NODE_TOKEN_VALIDITY_MS = 10 * 60 * 1000L;

	private PersistenceService persistenceService;
	private ServerConfiguration configuration;
	private LdapAuthenticator ldapAuthenticator;

	private long validityMillis = 60 * 60 * 1000L;

	private final SecureRandom random = new SecureRandom();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Map<String, Long> invalidSessionTokens = new ConcurrentHashMap<>();
	private final Map<String, String> trustedNodeHashes = new ConcurrentHashMap<>();
	private final Map<String, FailedLogins> failedLogins = new ConcurrentHashMap<>();
	private final LinkedList<UserAccess> recentAccesses = new LinkedList<>();
	private final ThreadLocal<User> currentUser = new ThreadLocal<>();

	/** A logged-in user's session. */
	private static final class Session {
		final long userId;
		final String username;
		final String clientInfo;
		volatile long lastAccess;

		Session(User user, String clientInfo) {
			this.userId = user.getId();
			this.username = user.getUsername();
			this.clientInfo = clientInfo;
			this.lastAccess = System.currentTimeMillis();
		}
	}

	private static final class FailedLogins {
		int count;
		long first;
	}

	// ---------------------------------------------------------------- built-in users

	/** @return the built-in user with all permissions, as which the server acts */
	public User getSystemUser() {
		return SystemUsers.SYSTEM_USER;
	}

	/** @return the built-in user that may read every sandbox but change nothing */
	public User getSystemReadOnlyUser() {
		return SystemUsers.SYSTEM_READ_ONLY_USER;
	}

	/** @return the user as which the server itself reads and writes (the system user) */
	public User getServerUser() {
		return SystemUsers.SYSTEM_USER;
	}

	/**
	 * @return the user of the current request (set when its session token was resolved), or the
	 *         system user for the server's own work
	 */
	public User getCurrentUser() {
		User user = currentUser.get();
		// A thread with no user set acts as the system user, with all permissions.
		return user != null ? user : getSystemUser();
	}

	public void setCurrentUser(User user) {
		currentUser.set(user);
	}

	public void clearCurrentUser() {
		currentUser.remove();
	}

	/**
	 * @return the user of the id (built-in users included)
	 * @throws CloverSecurityException when there is no such user
	 */
	public User getUserById(long userId) {
		// Built-in users are resolved by id without the database.
		if (userId == SystemUsers.SYSTEM_USER_ID) {
			return SystemUsers.SYSTEM_USER;
		}
		if (userId == SystemUsers.SYSTEM_READ_ONLY_USER_ID) {
			return SystemUsers.SYSTEM_READ_ONLY_USER;
		}
		if (userId == SystemUsers.SYSTEM_DUMMY_USER_ID) {
			return SystemUsers.SYSTEM_DUMMY_USER;
		}
		User user = persistenceService.findUser(userId);
		if (user == null) {
			throw new CloverSecurityException("User #" + userId + " does not exist");
		}
		return user;
	}

	// ---------------------------------------------------------------- logins and sessions

	/**
	 * Authenticates the user in the domain of the stored user (the server's own by default) and
	 * opens a session.
	 *
	 * @param clientInfo client address or description, kept with the session
	 * @return the session token
	 * @throws CloverSecurityException when the user is unknown, disabled, locked or the password
	 *         is wrong (the message does not tell which)
	 */
	public String login(String username, String password, String clientInfo) {
		if (UnicodeBlanks.isBlank(username) || password == null) {
			throw new CloverSecurityException("Invalid user name or password");
		}
		User user = persistenceService.findUserByUsername(username);
		List<AuthType> allowed = AuthType.parseList(configuration.getProperty("security.authentication.allowed_domains"));
		// Unknown names go to LDAP when LDAP is allowed, so LDAP users can be created at their
		// first login. Otherwise the reply is the same as for a wrong password.
		if (user == null || AuthType.LDAP.nameEquals(user.getDomain())) {
			if (allowed.contains(AuthType.LDAP) && ldapAuthenticator != null) {
				return ldapLogin(username, password, user, clientInfo);
			}
			throw new CloverSecurityException("Invalid user name or password");
		}
		AuthType domain = AuthType.fromName(user.getDomain());
		if (domain != AuthType.CLOVER || !allowed.contains(AuthType.CLOVER)) {
			throw new CloverSecurityException("User '" + username + "' cannot log in with a password");
		}
		// Disabled and locked users are refused before the password is checked, and that does not
		// count as a failed attempt.
		checkLoginAllowed(user);
		boolean ok = user.getPassword() != null
				&& HashAlgorithmRegistry.getInstance().getPasswordHasher().verifyPassword(user.getPassword(), password.toCharArray());
		if (!ok) {
			loginFailed(user);
			throw new CloverSecurityException("Invalid user name or password");
		}
		// A successful login clears the failure count.
		failedLogins.remove(user.getUsername());
		// The plain password is known only here, so an outdated hash is replaced now. updateUser
		// below stores it together with the last login time.
		if (HashAlgorithmRegistry.getInstance().getPasswordHasher().isOutdated(user.getPassword())) {
			user.setPassword(HashAlgorithmRegistry.getInstance().getPasswordHasher().hashPassword(password.toCharArray()));
		}
		user.setLastLogin(new Date());
		persistenceService.updateUser(user);
		return createSessionToken(user, clientInfo);
	}

	private String ldapLogin(String username, String password, User user, String clientInfo) {
		// The LDAP check comes first. Only after it is the account created or checked.
		LdapAuthenticator.LdapUser ldapUser = ldapAuthenticator.authenticate(username, password);
		if (user == null) {
			if (!Boolean.parseBoolean(configuration.getProperty("security.ldap.user_autocreate"))) {
				throw new CloverSecurityException("LDAP user '" + username + "' has no account on this server");
			}
			user = new User();
			user.setUsername(username);
			user.setDomain(AuthType.LDAP.getName());
			user.setFirstName(ldapUser.getFirstName() != null ? ldapUser.getFirstName() : "");
			user.setLastName(ldapUser.getLastName() != null ? ldapUser.getLastName() : username);
			user.setEmail(ldapUser.getEmail());
			user.setStandardGroups(autoCreateGroups(configuration.getProperty("security.ldap.default_user_group")));
			user = persistenceService.createUser(user);
		} else {
			checkLoginAllowed(user);
		}
		List<UserGroup> groups = new ArrayList<>();
		for (String code : ldapUser.getGroupCodes()) {
			UserGroup group = persistenceService.findUserGroupByCode(code);
			if (group != null) {
				groups.add(group);
			}
		}
		// Groups from LDAP replace the auto-managed groups at every login. Codes that name no
		// group on this server are skipped.
		user.setAutoManagedGroups(groups);
		user.setLastLogin(new Date());
		user = persistenceService.updateUser(user);
		return createSessionToken(user, clientInfo);
	}

	/**
	 * Logs in the user of a processed SAML response; the user is created when
	 * security.saml.user_autocreate is set.
	 *
	 * @return bean: the session token; error messages when the login is refused
	 */
	public Response<String> samlLogin(Auth auth, String clientInfo) {
		Response<String> response = new Response<>();
		// Failures are returned as messages in the response, not thrown.
		if (auth == null || !auth.isAuthenticated()) {
			List<String> errors = auth == null ? Collections.<String>emptyList() : auth.getErrors();
			response.addMessage(Message.createTextMsg(Response.MessageType.error, "SAML authentication failed " + errors));
			return response;
		}
		String username = auth.getNameId();
		try {
			User user = persistenceService.findUserByUsername(username);
			if (user == null) {
				if (!Boolean.parseBoolean(configuration.getProperty("security.saml.user_autocreate"))) {
					response.addMessage(Message.createTextMsg(Response.MessageType.error, "SAML user '" + username + "' has no account on this server"));
					return response;
				}
				user = new User();
				user.setUsername(username);
				user.setDomain(AuthType.SAML.getName());
				user.setFirstName("");
				user.setLastName(username);
				user.setStandardGroups(autoCreateGroups(configuration.getProperty("security.saml.default_user_group")));
				user = persistenceService.createUser(user);
			} else if (!AuthType.SAML.nameEquals(user.getDomain())) {
				response.addMessage(Message.createTextMsg(Response.MessageType.error, "User '" + username + "' is not a SAML user"));
				return response;
			}
			checkLoginAllowed(user);
			user.setLastLogin(new Date());
			user = persistenceService.updateUser(user);
			response.setBean(createSessionToken(user, clientInfo));
		} catch (CloverSecurityException e) {
			response.addMessage(Message.createTextMsg(Response.MessageType.error, e.getMessage(), e));
		}
		return response;
	}

	private List<UserGroup> autoCreateGroups(String groupCode) {
		List<UserGroup> groups = new ArrayList<>();
		// The all-users group comes first. The configured group is added only if it exists and
		// differs from it.
		UserGroup all = persistenceService.findUserGroupByCode(ALL_USERS_GROUP_CODE);
		if (all != null) {
			groups.add(all);
		}
		if (!UnicodeBlanks.isBlank(groupCode)) {
			UserGroup group = persistenceService.findUserGroupByCode(groupCode.trim());
			if (group != null && !groups.contains(group)) {
				groups.add(group);
			}
		}
		return groups;
	}

	private void checkLoginAllowed(User user) {
		if (user.isDisabled()) {
			throw new CloverSecurityException("User '" + user.getUsername() + "' is disabled");
		}
		if (user.isLocked()) {
			long unlockSeconds = longProperty("security.lockout.unlock.period", 0);
			Date locked = user.getTimeLocked();
			// The lock ends only once a positive unlock period has passed since the lock time. For
			// example, with 900 s, the first login after the lock time plus 900 s clears the lock
			// and goes on. With 0, or with no lock time, the user stays locked.
			if (unlockSeconds > 0 && locked != null && locked.getTime() + unlockSeconds * 1000 < System.currentTimeMillis()) {
				user.setLocked(false);
				user.setTimeLocked(null);
				persistenceService.updateUser(user);
			} else {
				throw new CloverSecurityException("User '" + user.getUsername() + "' is locked");
			}
		}
	}

	private void loginFailed(User user) {
		long attempts = longProperty("security.lockout.login.attempts", 0);
		if (attempts <= 0) {
			return;
		}
		long resetMillis = longProperty("security.lockout.reset.period", 0) * 1000;
		// Counters are kept in memory, per user name and per node.
		FailedLogins failed = failedLogins.computeIfAbsent(user.getUsername(), k -> new FailedLogins());
		// Locking on the user's record makes concurrent failures each count.
		synchronized (failed) {
			long now = System.currentTimeMillis();
			// The count restarts when the first failure in the window is older than the reset
			// period. A reset period of 0 never restarts it. With 3 attempts and 300 s, failures
			// at 0, 100 and 200 s lock the user. A third failure at 400 s instead counts as the
			// first of a new window.
			if (failed.count == 0 || (resetMillis > 0 && failed.first + resetMillis < now)) {
				failed.count = 0;
				failed.first = now;
			}
			if (++failed.count >= attempts) {
				user.setLocked(true);
				user.setTimeLocked(new Date(now));
				persistenceService.updateUser(user);
				// The counter is dropped once the user is locked, so counting starts from zero
				// after an unlock.
				failedLogins.remove(user.getUsername());
				log.warn("User '" + user.getUsername() + "' locked after " + failed.count + " failed logins");
			}
		}
	}

	private long longProperty(String key, long defaultValue) {
		String value = configuration.getProperty(key);
		if (UnicodeBlanks.isBlank(value)) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			log.warn("Invalid number in " + key + ": " + value);
			return defaultValue;
		}
	}

	/**
	 * Opens a session of the user without authentication (for the server's own calls on the
	 * user's behalf, e.g. jobs running on a worker).
	 *
	 * @return the new session token
	 */
	public String createSessionToken(User user, String clientInfo) {
		// 24 random bytes give 32 URL-safe Base64 characters, with no padding needed.
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		sessions.put(token, new Session(user, clientInfo));
		return token;
	}

	/**
	 * @return the user of a valid session token (reloaded, so permission changes apply); the user
	 *         also becomes the current user of this thread
	 * @throws CloverSecurityException for an unknown, expired or logged-out token
	 */
	public User getUserBySessionToken(String sessionToken) {
		Session session = validSession(sessionToken);
		// The user is reloaded on every call, so disabling a user or changing permissions applies
		// to sessions already open.
		User user = getUserById(session.userId);
		if (user.isDisabled()) {
			sessions.remove(sessionToken);
			throw new CloverSecurityException("User '" + user.getUsername() + "' is disabled");
		}
		// The thread-local stays on the thread until clearCurrentUser or logout, so pooled threads
		// must clear it.
		currentUser.set(user);
		return user;
	}

	/**
	 * @return a new access record of the session (user, client, node, now)
	 * @throws CloverSecurityException for an invalid token
	 */
	public UserAccess getUserAccessBySessionToken(String sessionToken) {
		Session session = validSession(sessionToken);
		return new UserAccess(session.userId, session.username, session.clientInfo, configuration.getProperty("cluster.node.id"));
	}

	public boolean isSessionTokenValid(String sessionToken) {
		try {
			validSession(sessionToken);
			return true;
		} catch (CloverSecurityException e) {
			return false;
		}
	}

	/**
	 * The token must be held in memory, must not be in the logged-out list, and must have been
	 * used within the last validity period.
	 */
	private Session validSession(String sessionToken) {
		if (sessionToken == null) {
			throw new CloverSecurityException("No session token");
		}
		Session session = sessions.get(sessionToken);
		long now = System.currentTimeMillis();
		// A token in the logged-out list is refused even while this node still holds a session for
		// it.
		if (session == null || invalidSessionTokens.containsKey(sessionToken)) {
			throw new CloverSecurityException("Invalid session token");
		}
		// Expiry slides. With a 1 h period, a token used at t and again at t+59 min stays valid
		// until t+1 h 59 min. The first use after t+1 h fails and drops the session.
		if (session.lastAccess + validityMillis < now) {
			sessions.remove(sessionToken);
			throw new CloverSecurityException("Session expired");
		}
		session.lastAccess = now;
		return session;
	}

	/** Ends the session; the token stays known as invalid for one validity period. */
	public void logout(String sessionToken) {
		if (sessionToken == null) {
			return;
		}
		sessions.remove(sessionToken);
		invalidSessionTokens.put(sessionToken, System.currentTimeMillis());
		currentUser.remove();
		purge();
	}

	/** @return logged-out tokens with the time of logout, for the other cluster nodes */
	public Map<String, Long> getInvalidSessionTokens() {
		purge();
		// A copy, so the caller cannot change the list.
		return new HashMap<>(invalidSessionTokens);
	}

	/** Ends the sessions that other cluster nodes report as logged out. */
	public void restoreInvalidSessionTokens(Map<String, Long> tokens) {
		if (tokens == null) {
			return;
		}
		for (Map.Entry<String, Long> e : tokens.entrySet()) {
			sessions.remove(e.getKey());
			// When both nodes know the token, the later logout time is kept, so the entry lives
			// longest.
			invalidSessionTokens.merge(e.getKey(), e.getValue(), Math::max);
		}
		purge();
	}

	/**
	 * Drops logged-out tokens older than one validity period, and sessions idle for longer than
	 * one period. Both lists use the same limit.
	 */
	private void purge() {
		long limit = System.currentTimeMillis() - validityMillis;
		invalidSessionTokens.values().removeIf(time -> time < limit);
		sessions.values().removeIf(s -> s.lastAccess < limit);
	}

	/** @return how long a session lasts without being used, in ms */
	public long getValidityMillis() {
		return validityMillis;
	}

	public void setValidityMillis(long validityMillis) {
		this.validityMillis = validityMillis;
	}

	/** Remembers a user's facade call; the latest calls are kept. */
	public void addRecentAccess(UserAccess access) {
		synchronized (recentAccesses) {
			recentAccesses.addLast(access);
			// Only the latest 100 accesses are kept. The oldest go first.
			while (recentAccesses.size() > MAX_RECENT_ACCESSES) {
				recentAccesses.removeFirst();
			}
		}
	}

	/** @return copies of the recent accesses, oldest first */
	public List<UserAccess> getUserAccesses() {
		synchronized (recentAccesses) {
			List<UserAccess> result = new ArrayList<>(recentAccesses.size());
			for (UserAccess access : recentAccesses) {
				result.add(access.copy());
			}
			return result;
		}
	}

	// ---------------------------------------------------------------- cluster tokens

	/**
	 * Trusts tokens signed with the hash of the node (its own hash included).
	 */
	public void addTrustedNodeHash(String nodeId, String hash) {
		if (nodeId != null && hash != null) {
			trustedNodeHashes.put(nodeId, hash);
		}
	}

	private String ownNodeId() {
		String nodeId = configuration.getProperty("cluster.node.id");
		// Generating and verifying use the same fallback, so a node without a configured id still
		// recognizes tokens addressed to it.
		return nodeId != null ? nodeId : "node01";
	}

	/**
	 * @param targetNodeId the node the token is for
	 * @return a token by which this node authenticates to the target: "source|target|time|mac"
	 */
	public String generateNodeToken(String targetNodeId) {
		String payload = ownNodeId() + "|" + targetNodeId + "|" + System.currentTimeMillis();
		return payload + "|" + mac(ownHash(), payload);
	}

	/**
	 * @return the id of the node that made the token
	 * @throws CloverSecurityException when the token is malformed, from an untrusted node, forged,
	 *         for another node or too old
	 */
	public String verifyNodeToken(String token) {
		// Fields must not contain "|", otherwise the part count no longer matches and the token is
		// refused.
		String[] parts = token == null ? new String[0] : token.split("\\|");
		if (parts.length != 4) {
			throw new CloverSecurityException("Invalid node token");
		}
		String payload = parts[0] + "|" + parts[1] + "|" + parts[2];
		// The signature is checked with the source node's hash before any field is trusted. After
		// that, the token must name this node as its target.
		checkMac(parts[0], payload, parts[3]);
		if (!ownNodeId().equals(parts[1])) {
			throw new CloverSecurityException("Node token is for node " + parts[1]);
		}
		long time;
		try {
			time = Long.parseLong(parts[2]);
		} catch (NumberFormatException e) {
			throw new CloverSecurityException("Invalid node token");
		}
		// The age check works in both directions, so clock differences between nodes of up to 10
		// minutes are tolerated. A token made 11 minutes earlier, or 11 minutes ahead, fails.
		if (Math.abs(System.currentTimeMillis() - time) > NODE_TOKEN_VALIDITY_MS) {
			throw new CloverSecurityException("Node token expired");
		}
		return parts[0];
	}

	/**
	 * @return a token of this node for the request timestamp: "node|timestamp|mac"
	 */
	public String generateClusterToken(String timestamp) {
		String payload = ownNodeId() + "|" + timestamp;
		return payload + "|" + mac(ownHash(), payload);
	}

	/**
	 * @return the timestamp the token was made for
	 * @throws CloverSecurityException when the token is malformed, from an untrusted node or forged
	 */
	public String verifyClusterToken(String token) {
		String[] parts = token == null ? new String[0] : token.split("\\|");
		if (parts.length != 3) {
			throw new CloverSecurityException("Invalid cluster token");
		}
		// There is no age check here. The caller gets the timestamp back and judges it.
		checkMac(parts[0], parts[0] + "|" + parts[1], parts[2]);
		return parts[1];
	}

	private String ownHash() {
		String hash = trustedNodeHashes.get(ownNodeId());
		if (hash == null) {
			// Until this node's own hash is registered, it can issue no tokens.
			throw new CloverSecurityException("The hash of this node is not registered yet");
		}
		return hash;
	}

	private void checkMac(String nodeId, String payload, String mac) {
		String hash = trustedNodeHashes.get(nodeId);
		if (hash == null) {
			throw new CloverSecurityException("Token of untrusted node " + nodeId);
		}
		// MessageDigest.isEqual takes the same time wherever the values differ.
		if (!MessageDigest.isEqual(mac(hash, payload).getBytes(StandardCharsets.US_ASCII), mac.getBytes(StandardCharsets.US_ASCII))) {
			throw new CloverSecurityException("Invalid token signature of node " + nodeId);
		}
	}

	private static String mac(String key, String payload) {
		try {
			Mac mac = Mac.getInstance(HMAC);
			// The node's hash string, as UTF-8 bytes, is the HMAC key. Both sides must have
			// registered the same string for the node.
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- users and groups

	/**
	 * Creates a user of any domain; users of the server's own domain need a password.
	 *
	 * @return bean: the created user; error messages when refused
	 */
	public Response<User> createUser(User user, String password, String passwordConfirm) {
		// A null domain counts as the server's own domain and takes the password path.
		if (user.getDomain() == null || AuthType.CLOVER.nameEquals(user.getDomain())) {
			return createUserWithPassword(user, password, passwordConfirm, false);
		}
		Response<User> response = new Response<>();
		if (!validateNewUser(user, response)) {
			return response;
		}
		response.setBean(persistenceService.createUser(user));
		return response;
	}

	/**
	 * Creates a user of the server's own domain, checking the name and the password.
	 *
	 * @param changePassword true to make the user change the password at first login
	 */
	public Response<User> createUserWithPassword(User user, String password, String passwordConfirm, boolean changePassword) {
		Response<User> response = new Response<>();
		if (!validateNewUser(user, response)) {
			return response;
		}
		if (password == null || password.isEmpty()) {
			response.addMessage(Message.createTextMsg(Response.MessageType.error, "The password must not be empty"));
			return response;
		}
		return createUserInternal(user, password, passwordConfirm, changePassword);
	}

	/**
	 * Creates a user with the password, without the checks of a user's request (installers).
	 */
	public Response<User> createUserInternal(User user, String password, String passwordConfirm, boolean changePassword) {
		Response<User> response = new Response<>();
		// The confirmation is compared only when a password is given. A null password stores no
		// hash.
		if (password != null && !password.equals(passwordConfirm)) {
			response.addMessage(Message.createTextMsg(Response.MessageType.error, "The passwords do not match"));
			return response;
		}
		// A user without a domain gets security.default_domain, or the server's own domain when
		// that is unset.
		if (user.getDomain() == null) {
			String domain = configuration.getProperty("security.default_domain");
			user.setDomain(domain != null ? domain : AuthType.CLOVER.getName());
		}
		if (password != null) {
			user.setPassword(HashAlgorithmRegistry.getInstance().getPasswordHasher().hashPassword(password.toCharArray()));
		}
		user.setChangePassword(changePassword);
		response.setBean(persistenceService.createUser(user));
		return response;
	}

	private boolean validateNewUser(User user, Response<?> response) {
		if (user == null || UnicodeBlanks.isBlank(user.getUsername())) {
			response.addMessage(Message.createTextMsg(Response.MessageType.error, "The user name must not be empty"));
			return false;
		}
		if (persistenceService.findUserByUsername(user.getUsername()) != null) {
			response.addMessage(Message.createTextMsg(Response.MessageType.error, "User '" + user.getUsername() + "' already exists"));
			return false;
		}
		return true;
	}

	/**
	 * Changes the password of a user of the server's own domain.
	 *
	 * @return error messages when the old password is wrong or the new one empty
	 */
	public Response<Object> changePassword(User user, String oldPassword, String newPassword) {
		Response<Object> response = new Response<>();
		if (!AuthType.CLOVER.nameEquals(user.getDomain())) {
			response.addMessage(Message.createTextMsg(Response.MessageType.error, "Only users of the server's own domain have a password here"));
		} else if (user.getPassword() == null || oldPassword == null
				|| !HashAlgorithmRegistry.getInstance().getPasswordHasher().verifyPassword(user.getPassword(), oldPassword.toCharArray())) {
			response.addMessage(Message.createTextMsg(Response.MessageType.error, "The current password is wrong"));
		} else if (newPassword == null || newPassword.isEmpty()) {
			response.addMessage(Message.createTextMsg(Response.MessageType.error, "The password must not be empty"));
		} else {
			user.setPassword(HashAlgorithmRegistry.getInstance().getPasswordHasher().hashPassword(newPassword.toCharArray()));
			user.setChangePassword(false);
			persistenceService.updateUser(user);
		}
		return response;
	}

	/** @return bean: the created group; an error when its code is taken */
	public Response<UserGroup> createUserGroup(UserGroup group) {
		Response<UserGroup> response = new Response<>();
		if (group == null || UnicodeBlanks.isBlank(group.getCode())) {
			response.addMessage(Message.createTextMsg(Response.MessageType.error, "The group code must not be empty"));
		} else if (persistenceService.findUserGroupByCode(group.getCode()) != null) {
			response.addMessage(Message.createTextMsg(Response.MessageType.error, "Group '" + group.getCode() + "' already exists"));
		} else {
			response.setBean(persistenceService.createUserGroup(group));
		}
		return response;
	}

	public int findUsersCount(UserFilter filter) {
		return persistenceService.findUsersCount(filter);
	}

	public List<User> getUsersList() {
		return persistenceService.findUsers(new UserFilter(), 0, Integer.MAX_VALUE);
	}

	public List<UserGroup> getUserGroupsList() {
		return persistenceService.getUserGroups();
	}

	/** @return the group every user belongs to */
	public UserGroup getAllUsersGroup() {
		return persistenceService.findUserGroupByCode(ALL_USERS_GROUP_CODE);
	}

	/** @return the group every user belongs to, if it exists */
	public Optional<UserGroup> getEveryoneGroup() {
		return Optional.ofNullable(getAllUsersGroup());
	}

	/** @return the administrators' group, if it exists */
	public Optional<UserGroup> getAdminGroup() {
		return Optional.ofNullable(persistenceService.findUserGroupByCode(ADMIN_GROUP_CODE));
	}

	/** @return the group given to new users (the all-users group) */
	public UserGroup getDefaultUserGroup() {
		return getAllUsersGroup();
	}

	/** @return the number of enabled users allowed to access data sets */
	public int countUsersWithDataSetAccess() {
		int count = 0;
		// Loads every user and counts the enabled ones that have the permission.
		for (User user : getUsersList()) {
			if (!user.isDisabled() && user.hasPermission(Operation.data_sets_access)) {
				count++;
			}
		}
		return count;
	}

	// ---------------------------------------------------------------- permissions

	/** @return true when the user may perform the operation */
	public boolean hasOperation(User user, Operation operation) {
		return user != null && (SystemUsers.isFullSystemUser(user) || user.hasPermission(operation));
	}

	/** @throws OperationSecurityException when the user may not perform the operation */
	public void checkOperation(User user, Operation operation) {
		if (!hasOperation(user, operation)) {
			throw new OperationSecurityException(operation, user == null ? 0 : user.getId());
		}
	}

	/**
	 * @return true when the user has the permission for the sandbox: the system user always, the
	 *         read-only system user for reading, users with unlimited sandbox access always,
	 *         others through a sandbox permission of one of their groups
	 */
	public boolean hasSandboxPermission(PermissionType type, User user, Sandbox sandbox) {
		if (user == null || sandbox == null) {
			return false;
		}
		if (SystemUsers.isFullSystemUser(user)) {
			return true;
		}
		// The read-only system user gets read permission and nothing else, whatever the sandbox's
		// permissions.
		if (user.getId() == SystemUsers.SYSTEM_READ_ONLY_USER_ID) {
			return type == PermissionType.read;
		}
		// Unlimited sandbox access is granted either by the operation or by naming this sandbox as
		// the user's unlimited one.
		if (user.hasPermission(Operation.sandbox_unlimited_access)
				|| (sandbox.getCode() != null && sandbox.getCode().equals(user.getSandboxWithUnlimitedAccess()))) {
			return true;
		}
		List<String> groupCodes = user.getGroupCodes();
		if (sandbox.getPermissions() != null) {
			for (SandboxPermission permission : sandbox.getPermissions()) {
				if (permission.getPermission() == type && groupCodes.contains(permission.getUserGroupCode())) {
					return true;
				}
			}
		}
		return false;
	}

	/** @throws SandboxSecurityException when the user lacks the permission */
	public void checkSandboxPermission(PermissionType type, User user, Sandbox sandbox) {
		if (!hasSandboxPermission(type, user, sandbox)) {
			throw new SandboxSecurityException(type, sandbox == null ? null : sandbox.getCode(), user == null ? 0 : user.getId(), null);
		}
	}

	/** Same as hasSandboxPermission. */
	public boolean hasPermission(PermissionType type, User user, Sandbox sandbox) {
		return hasSandboxPermission(type, user, sandbox);
	}

	/** Same as checkSandboxPermission. */
	public void checkPermission(PermissionType type, User user, Sandbox sandbox) {
		checkSandboxPermission(type, user, sandbox);
	}

	/**
	 * @throws SecretManagerNotFoundException when there is no secret manager of the name
	 * @throws SecretSecurityException when the user is neither its owner, nor in a group allowed to
	 *         use it, nor allowed to use all secret managers
	 */
	public void checkSecretManagerAccess(User user, String managerCode) {
		SecretManagerFilter filter = new SecretManagerFilter();
		filter.setName(managerCode);
		SecretManager manager = null;
		for (SecretManager m : persistenceService.findSecretManagers(filter, null, 0, Integer.MAX_VALUE)) {
			// Only a manager whose name equals the code exactly counts.
			if (managerCode != null && managerCode.equals(m.getName())) {
				manager = m;
				break;
			}
		}
		if (manager == null) {
			throw new SecretManagerNotFoundException(managerCode);
		}
		// The owner id is unboxed for the comparison, and a null owner is skipped before that.
		if (hasOperation(user, Operation.secret_managers_unlimited) || (manager.getOwnerId() != null && user != null && manager.getOwnerId() == user.getId())) {
			return;
		}
		if (user != null && manager.getPermissions() != null) {
			List<String> groupCodes = user.getGroupCodes();
			for (SecretManagerPermission permission : manager.getPermissions()) {
				if (permission.getUserGroup() != null && groupCodes.contains(permission.getUserGroup().getCode())) {
					return;
				}
			}
		}
		throw new SecretSecurityException(user == null ? 0 : user.getId(), user == null ? null : user.getUsername(), managerCode);
	}

	/** @throws ConnectorNoReadPermissionException when none of the user's groups may read the connector */
	public void checkConnectorReadPermission(User user, String libraryCode, DataConnector connector) {
		// The right to execute also grants the right to read.
		if (!connectorAllowed(user, connector.getReadGroupCodes()) && !connectorAllowed(user, connector.getExecuteGroupCodes())) {
			throw new ConnectorNoReadPermissionException("User '" + username(user) + "' may not read connector '" + connector.getName()
					+ "' of library '" + libraryCode + "'");
		}
	}

	/** @throws ConnectorNoExecutePermissionException when none of the user's groups may execute the connector */
	public void checkConnectorExecutePermission(User user, String libraryCode, DataConnector connector) {
		if (!connectorAllowed(user, connector.getExecuteGroupCodes())) {
			throw new ConnectorNoExecutePermissionException("User '" + username(user) + "' may not execute connector '"
					+ connector.getName() + "' of library '" + libraryCode + "'");
		}
	}

	/** Checks the right to execute a data source connector. */
	public void checkSourceConnectorPermission(User user, String libraryCode, DataSource dataSource) {
		checkConnectorExecutePermission(user, libraryCode, dataSource);
	}

	/** Checks the right to execute a data target connector. */
	public void checkTargetConnectorPermission(User user, String libraryCode, DataTarget dataTarget) {
		checkConnectorExecutePermission(user, libraryCode, dataTarget);
	}

	private boolean connectorAllowed(User user, List<String> allowedGroupCodes) {
		if (user == null) {
			return false;
		}
		// Unlimited sandbox access covers connectors too. The system user passes through
		// hasAnyGroupCode.
		return user.hasPermission(Operation.sandbox_unlimited_access) || hasAnyGroupCode(user, allowedGroupCodes);
	}

	/** Same as checkSecretManagerAccess. */
	public void checkSecretManagerPermission(User user, String managerCode) {
		checkSecretManagerAccess(user, managerCode);
	}

	/**
	 * @return true when the user is in one of the groups (the system user always)
	 */
	public static boolean hasAnyGroupCode(User user, List<String> groupCodes) {
		if (user == null) {
			return false;
		}
		if (SystemUsers.isFullSystemUser(user)) {
			return true;
		}
		// A null list allows no one except the full system user.
		if (groupCodes == null) {
			return false;
		}
		for (String code : user.getGroupCodes()) {
			if (groupCodes.contains(code)) {
				return true;
			}
		}
		return false;
	}

	/** @return true for a user of the server's own user database */
	public static boolean isInInternalDomain(User user) {
		return user != null && AuthType.CLOVER.nameEquals(user.getDomain());
	}

	/** @return true for a user that logs in through SAML */
	public static boolean isInSamlDomain(User user) {
		return user != null && AuthType.SAML.nameEquals(user.getDomain());
	}

	/** @return true for a user that logs in through LDAP */
	public static boolean isInLdapDomain(User user) {
		return user != null && AuthType.LDAP.nameEquals(user.getDomain());
	}

	private static String username(User user) {
		return user == null ? null : user.getUsername();
	}

	// ---------------------------------------------------------------- wiring

	@Resource(name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Resource
	public void setLdapAuthenticator(LdapAuthenticator ldapAuthenticator) {
		this.ldapAuthenticator = ldapAuthenticator;
	}

	@Override
	public String toString() {
		return "SecurityService[" + sessions.size() + " sessions]";
	}
}
