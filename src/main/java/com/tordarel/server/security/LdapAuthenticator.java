/*
 * Turns a user name and password into an LdapUser by locating the user's entry, binding as that
 * entry, and then reading its attributes and groups through JNDI directory contexts built anew on
 * each call. Every security.ldap.* setting is read through property on each use rather than cached
 * here, so the configuration must be injected before any method runs. A service context is opened
 * only when no DN pattern is set, and the group lookup then runs as the service user. Each context
 * is closed in a finally block, and naming failures surface as CloverSecurityException.
 */
package com.tordarel.server.security;

import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.web.gui.ldap.LdapController.SearchScope;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.log4j.Logger;
import org.jetel.util.string.UnicodeBlanks;

/**
 * Authenticates users against the LDAP server configured by the security.ldap.* properties and
 * reads their names, e-mail and groups. The user's entry is found either by the DN pattern
 * (security.ldap.user_dn_pattern with "${username}") or by a search as the service user
 * (security.ldap.userDN / password, base user_search.base, filter user_search.filter); the user is
 * then authenticated by binding as that entry. Groups come either from an attribute of the user
 * (user_search.attribute.groups, values are group DNs or names) or from a group search
 * (groups_search.base / filter with "${username}" and "${userDN}", the code in
 * groups_search.attribute.group_code).
 */
public class LdapAuthenticator {

	private static final Logger log = Logger.getLogger(LdapAuthenticator.class);

	/**
	 * Placeholders are replaced literally with String.replace, not as regular expressions, and
	 * each substituted value is escaped first.
	 */
	private static final String USERNAME_PLACEHOLDER = "${username}";
	private static final String USER_DN_PLACEHOLDER = "${userDN}";

	/**
	 * Every setting is read from this; property dereferences it, so it must be injected before the
	 * first call.
	 */
	private ServerConfiguration configuration;

	/**
	 * An authenticated LDAP user.
	 */
	public static class LdapUser {
		private final String dn;
		private final String username;
		private final String email;
		private final String firstName;
		private final String lastName;
		/**
		 * Group codes in first-found order without duplicates, as findGroups builds them; the list
		 * is kept as passed, not copied.
		 */
		private final List<String> groupCodes;

		public LdapUser(String dn, String username, String email, String firstName, String lastName, List<String> groupCodes) {
			this.dn = dn;
			this.username = username;
			this.email = email;
			this.firstName = firstName;
			this.lastName = lastName;
			this.groupCodes = groupCodes;
		}

		public String getDn() {
			return dn;
		}

		public String getUsername() {
			return username;
		}

		public String getEmail() {
			return email;
		}

		public String getFirstName() {
			return firstName;
		}

		public String getLastName() {
			return lastName;
		}

		public List<String> getGroupCodes() {
			return groupCodes;
		}
	}

	/**
	 * Escapes a value for use inside a distinguished name (RFC 4514).
	 */
	public static String escapeDn(String value) {
		// A comma or plus sign in the value is escaped with a backslash, so "Smith, J" becomes
		// "Smith\, J" and a user name cannot add RDNs to the DN pattern.
		return value == null ? null : Rdn.escapeValue(value);
	}

	/**
	 * Escapes a value for use inside a search filter (RFC 4515).
	 */
	public static String escapeSearchFilterPart(String value) {
		if (value == null) {
			return null;
		}
		// Each special character becomes a backslash and two hex digits, e.g. "a*(b" becomes
		// "a\2a\28b", so the value matches literally instead of acting as a wildcard or closing
		// the filter.
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Binds as the service user (or anonymously when none is configured).
	 *
	 * @return bean true when the LDAP server accepted the connection, false with an error message otherwise
	 */
	public Response<Boolean> checkConnection() {
		// Only the bind is tested: a successfully built context means the server accepted the
		// credentials, and no search is run.
		Response<Boolean> response = new Response<>();
		DirContext ctx = null;
		try {
			ctx = serviceContext();
			response.setBean(Boolean.TRUE);
		} catch (NamingException | RuntimeException e) {
			response.setBean(Boolean.FALSE);
			response.addMessage(Message.createTextMsg(Response.MessageType.error, "Cannot connect to LDAP server "
					+ property("security.ldap.url") + ": " + e.getMessage(), e));
		} finally {
			// Null when the bind failed; close ignores null.
			close(ctx);
		}
		return response;
	}

	/**
	 * @return the authenticated user with attributes and groups
	 * @throws CloverSecurityException when the user is unknown or the password is wrong
	 */
	public LdapUser authenticate(String username, String password) throws CloverSecurityException {
		// Empty passwords are refused before any bind, because LDAP servers treat a simple bind
		// with a name and an empty password as an unauthenticated bind and may accept it.
		if (UnicodeBlanks.isBlank(username) || password == null || password.isEmpty()) {
			throw new CloverSecurityException("Empty LDAP user name or password");
		}
		DirContext service = null;
		DirContext userCtx = null;
		try {
			String userDn;
			String pattern = property("security.ldap.user_dn_pattern");
			// With the pattern "uid=${username},ou=people,dc=example,dc=com" and user "jdoe", the
			// DN is "uid=jdoe,ou=people,dc=example,dc=com" and no service connection is made.
			if (!UnicodeBlanks.isBlank(pattern)) {
				userDn = pattern.replace(USERNAME_PLACEHOLDER, escapeDn(username));
			} else {
				service = serviceContext();
				userDn = findUserDn(service, username);
				if (userDn == null) {
					throw new CloverSecurityException("LDAP user '" + username + "' not found");
				}
			}
			// This bind as the user's DN with the given password is the actual authentication; a
			// wrong password fails here with a NamingException.
			userCtx = context(userDn, password);
			Attributes attrs = userCtx.getAttributes(new LdapName(userDn));
			String email = attribute(attrs, property("security.ldap.user_search.attribute.email"));
			String firstName = attribute(attrs, property("security.ldap.user_search.attribute.firstname"));
			String lastName = attribute(attrs, property("security.ldap.user_search.attribute.lastname"));
			// Groups are read as the service user when one was bound, otherwise with the
			// authenticated user's own rights.
			List<String> groups = findGroups(service != null ? service : userCtx, username, userDn, attrs);
			return new LdapUser(userDn, username, email, firstName, lastName, groups);
		} catch (NamingException e) {
			log.debug("LDAP authentication of " + username + " failed", e);
			throw new CloverSecurityException("LDAP authentication of user '" + username + "' failed: " + e.getMessage(), e);
		} finally {
			close(userCtx);
			close(service);
		}
	}

	private String findUserDn(DirContext ctx, String username) throws NamingException {
		// An empty base makes the search relative to the context root, which is the DN in
		// security.ldap.url, if it has one.
		String base = nvl(property("security.ldap.user_search.base"));
		String filter = property("security.ldap.user_search.filter");
		if (UnicodeBlanks.isBlank(filter)) {
			filter = "(uid=" + USERNAME_PLACEHOLDER + ")";
		}
		filter = filter.replace(USERNAME_PLACEHOLDER, escapeSearchFilterPart(username));
		SearchControls controls = controls("security.ldap.user_search.scope");
		// No attributes are requested, since only the DN of the match is used.
		controls.setReturningAttributes(new String[0]);
		NamingEnumeration<SearchResult> results = ctx.search(base, filter, controls);
		try {
			// Only the first match is taken; if the filter matches several entries, the result
			// depends on the order the server returns them in.
			if (results.hasMore()) {
				return results.next().getNameInNamespace();
			}
			return null;
		} finally {
			results.close();
		}
	}

	private List<String> findGroups(DirContext ctx, String username, String userDn, Attributes userAttrs) throws NamingException {
		// The set keeps first-seen order and drops duplicates, so "cn=admins,ou=g" and "admins"
		// yield "admins" once.
		Set<String> groups = new LinkedHashSet<>();
		String groupAttr = property("security.ldap.user_search.attribute.groups");
		// A configured group attribute takes precedence, and the group search settings are then
		// ignored even when set.
		if (!UnicodeBlanks.isBlank(groupAttr)) {
			Attribute attr = userAttrs.get(groupAttr);
			if (attr != null) {
				NamingEnumeration<?> values = attr.getAll();
				while (values.hasMore()) {
					groups.add(groupCode(String.valueOf(values.next())));
				}
			}
		} else if (!UnicodeBlanks.isBlank(property("security.ldap.groups_search.filter"))) {
			String filter = property("security.ldap.groups_search.filter")
					.replace(USERNAME_PLACEHOLDER, escapeSearchFilterPart(username))
					.replace(USER_DN_PLACEHOLDER, escapeSearchFilterPart(userDn));
			String codeAttr = property("security.ldap.groups_search.attribute.group_code");
			SearchControls controls = controls("security.ldap.groups_search.scope");
			// Without a code attribute, all attributes are returned and each code falls back to
			// the first RDN value of the group's DN.
			if (!UnicodeBlanks.isBlank(codeAttr)) {
				controls.setReturningAttributes(new String[] { codeAttr });
			}
			NamingEnumeration<SearchResult> results = ctx.search(nvl(property("security.ldap.groups_search.base")), filter, controls);
			try {
				while (results.hasMore()) {
					SearchResult result = results.next();
					String code = UnicodeBlanks.isBlank(codeAttr) ? null : attribute(result.getAttributes(), codeAttr);
					// A group that lacks the code attribute also falls back to its DN.
					groups.add(code != null ? code : groupCode(result.getNameInNamespace()));
				}
			} finally {
				results.close();
			}
		}
		return new ArrayList<>(groups);
	}

	/** The value of the first RDN of a group DN, or the value itself when it is no DN. */
	private static String groupCode(String value) {
		try {
			LdapName name = new LdapName(value);
			// LdapName indexes RDNs from the right, so index size() - 1 is the leftmost:
			// "cn=admins,ou=groups" gives "admins", while text without '=' fails to parse and is
			// returned unchanged.
			if (name.size() > 0) {
				return String.valueOf(name.getRdn(name.size() - 1).getValue());
			}
		} catch (NamingException | IllegalArgumentException e) {
			// not a DN
		}
		return value;
	}

	private SearchControls controls(String scopeProperty) {
		SearchControls controls = new SearchControls();
		SearchScope scope = null;
		try {
			// When fromString rejects the text or yields no scope, the search covers the whole
			// subtree below the base.
			scope = SearchScope.fromString(property(scopeProperty));
		} catch (IllegalArgumentException e) {
			log.warn("Unknown LDAP search scope in " + scopeProperty + ", using subtree");
		}
		controls.setSearchScope(scope != null ? scope.getSearchScope() : SearchControls.SUBTREE_SCOPE);
		// security.ldap.timeout sets both this search time limit and, in context, the connect and
		// read timeouts, all in milliseconds.
		String limit = property("security.ldap.records_limit");
		if (!UnicodeBlanks.isBlank(limit)) {
			controls.setCountLimit(Long.parseLong(limit.trim()));
		}
		String timeout = property("security.ldap.timeout");
		if (!UnicodeBlanks.isBlank(timeout)) {
			controls.setTimeLimit(Integer.parseInt(timeout.trim()));
		}
		return controls;
	}

	private DirContext serviceContext() throws NamingException {
		String serviceDn = property("security.ldap.userDN");
		// A blank service DN means an anonymous bind, and the password is then unused.
		return context(UnicodeBlanks.isBlank(serviceDn) ? null : serviceDn, property("security.ldap.password"));
	}

	private DirContext context(String principal, String password) throws NamingException {
		Hashtable<String, String> env = new Hashtable<>();
		String factory = property("security.ldap.ctx_factory");
		// The default factory is the JDK's built-in LDAP provider.
		env.put(Context.INITIAL_CONTEXT_FACTORY, UnicodeBlanks.isBlank(factory) ? "com.sun.jndi.ldap.LdapCtxFactory" : factory);
		String url = property("security.ldap.url");
		if (UnicodeBlanks.isBlank(url)) {
			// Raised as a NamingException, so authenticate reports it as a failed authentication
			// and checkConnection as a failed connection.
			throw new NamingException("No LDAP URL configured (security.ldap.url)");
		}
		env.put(Context.PROVIDER_URL, url);
		if (Boolean.parseBoolean(property("security.ldap.ssl.enabled"))) {
			env.put(Context.SECURITY_PROTOCOL, "ssl");
		}
		String referral = property("security.ldap.referral");
		if (!UnicodeBlanks.isBlank(referral)) {
			// Passed through as given; JNDI accepts "follow", "ignore" or "throw".
			env.put(Context.REFERRAL, referral);
		}
		String timeout = property("security.ldap.timeout");
		if (!UnicodeBlanks.isBlank(timeout)) {
			env.put("com.sun.jndi.ldap.connect.timeout", timeout.trim());
			env.put("com.sun.jndi.ldap.read.timeout", timeout.trim());
		}
		if (principal != null) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, principal);
			// A null password becomes empty here, but authenticate never passes one for a user
			// bind.
			env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
		} else {
			env.put(Context.SECURITY_AUTHENTICATION, "none");
		}
		return new InitialDirContext(env);
	}

	private static String attribute(Attributes attrs, String name) throws NamingException {
		if (attrs == null || UnicodeBlanks.isBlank(name)) {
			return null;
		}
		Attribute attr = attrs.get(name);
		// Only the first value of a multi-valued attribute is taken, and a blank name or an absent
		// attribute gives null.
		return attr == null || attr.get() == null ? null : String.valueOf(attr.get());
	}

	private String property(String key) {
		return configuration.getProperty(key);
	}

	private static String nvl(String s) {
		// A missing base becomes the empty name, meaning the root of the context.
		return s == null ? "" : s;
	}

	private static void close(DirContext ctx) {
		if (ctx != null) {
			try {
				// A failed close is ignored, because the result has already been obtained or the
				// failure is already being reported.
				ctx.close();
			} catch (NamingException e) {
				// nothing to do
			}
		}
	}

	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}
}
