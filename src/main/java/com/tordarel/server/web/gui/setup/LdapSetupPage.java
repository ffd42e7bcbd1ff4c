/*
 * Backs the LDAP step of a two-page server setup wizard, editing one configuration category that
 * is either LDAP-disabled, simple (bind by a user DN pattern) or advanced (find users, then their
 * groups, with searches). loadConfiguration fills the form from unresolved saved properties;
 * connection settings go into the injected LdapController and lookup settings into this bean's
 * fields. buildProperties does the reverse, and persist hands the result to the SetupController.
 * The test actions run binds and searches against the directory and report through messagesBean.
 * The injected configuration, LdapController and SetupController must be set before init(), which
 * loads the saved values.
 */
package com.tordarel.server.web.gui.setup;

import com.tordarel.server.config.CommentedProperty;
import com.tordarel.server.config.ConfigurationCategoryType;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.security.AuthType;
import com.tordarel.server.security.LdapAuthenticator;
import com.tordarel.server.web.gui.BaseController;
import com.tordarel.server.web.gui.GuiUtils;
import com.tordarel.server.web.gui.ldap.LdapController;
import com.tordarel.server.web.gui.ldap.LdapController.SearchScope;
import com.tordarel.server.web.gui.ldap.LdapNodeData;
import com.tordarel.server.web.gui.tree.TypedTreeNode2;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.faces.context.FacesContext;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.ValueChangeEvent;
import javax.faces.event.ValueChangeListener;
import javax.faces.model.SelectItem;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.jetel.util.string.StringUtils;
import org.jetel.util.string.UnicodeBlanks;
import org.primefaces.component.api.UITree;
import org.primefaces.event.DragDropEvent;

public class LdapSetupPage extends BaseController implements SetupPage, ValueChangeListener {

	/**
	 * Listener that sets a flag on any real value change. The flag stays set until clearFlag(),
	 * and next() reads it to decide whether the connection must be checked again before leaving
	 * the first page.
	 */
	private static class ChangeTracker implements ValueChangeListener {

		private boolean changed;

		@Override
		public void processValueChange(ValueChangeEvent event) throws AbortProcessingException {
			if (GuiUtils.isActualChange(event)) {
				changed = true;
			}
		}

		public void clearFlag() {
			changed = false;
		}

		public boolean isChanged() {
			return changed;
		}

	}

	private static final long serialVersionUID = 1L;

	/**
	 * Keys of messages built with Message.createKeyMsg; values attached with addParam fill the
	 * message's parameters.
	 */
	private static final String ENTER_USER_DN_KEY = "MSG_ENTER_USER_DN";
	private static final String ENTER_USER_PASSWORD_KEY = "MSG_ENTER_USER_PASSWORD";
	private static final String ENTER_USER_NAME_KEY = "MSG_ENTER_USER_NAME";
	private static final String ENTER_USER_DN_PATTERN_KEY = "MSG_ENTER_USER_DN_PATTERN";
	private static final String LDAP_LOGIN_OK_KEY = "MSG_LDAP_LOGIN_OK_1";
	private static final String LDAP_LOGIN_FAILED_KEY = "MSG_LDAP_LOGIN_FEILED_1";

	private static final String ENTER_USER_SEARCH_BASE_DN_KEY = "MSG_ENTER_USER_SEARCH_BASE_DN";
	private static final String ENTER_USER_SEARCH_FILTER_KEY = "MSG_ENTER_USER_SEARCH_FILTER";
	private static final String ENTER_USER_GROUP_ATTRIBUTE_KEY = "MSG_ENTER_USER_GROUP_ATTRIBUTE";
	private static final String ENTER_GROUP_SEARCH_BASE_DN_KEY = "MSG_ENTER_GROUP_SEARCH_BASE_DN";
	private static final String ENTER_GROUP_SEARCH_FILTER_KEY = "MSG_ENTER_GROUP_SEARCH_FILTER";
	private static final String ENTER_GROUP_CODE_ATTRIBUTE_KEY = "MSG_ENTER_GROUP_CODE_ATTRIBUTE";

	private static final String USER_FOUND_KEY = "MSG_USER_FOUND_1";
	private static final String NO_USER_FOUND_KEY = "MSG_NO_USER_FOUND_IN_1_FOR_2";
	private static final String LDAP_SEARCH_ERROR_KEY = "MSG_LDAP_SEARCH_ERROR";
	private static final String FOUND_USER_GROUP_KEY = "MSG_FOUND_USER_GROUP_1";
	private static final String NO_GROUPS_FOR_ATTRIBUTE_KEY = "MSG_NO_GROUPS_FOR_ATTRIBUTE_1";
	private static final String GROUP_CODE_KEY = "MSG_GROUP_CODE_1";
	private static final String GROUP_CODE_NOT_FOUND_KEY = "MSG_GROUP_CODE_NOT_FOUND_1";
	private static final String NO_GROUP_FOUND_KEY = "MSG_NO_GROUP_FOUND_IN_1_FOR_2";

	private static final String VALID_GROUP_LOOKUP_PARAMS_KEY = "MSG_VALID_GROUP_LOOKUP_PARAMS";

	/**
	 * Matches one or more comma-separated name=value pairs made of word characters and whitespace.
	 * containsDnPattern uses find(), so a match anywhere counts: "cn=Admins,ou=groups" matches,
	 * while a plain value like "admins" does not.
	 */
	private static final Pattern GROUP_ATTRIBUTE_PATTERN = Pattern.compile("([\\w\\s]+=[\\w\\s]+)(,[\\w\\s]+=[\\w\\s]+)*");

	/**
	 * The two includes that viewPath alternates between: the connection page and the user/group
	 * lookup page.
	 */
	private static final String LDAP_PAGE_PATH = "/WEB-INF/gui_includes/setup/ldap/ldap_page.xml";
	private static final String LDAP_USER_GROUP_PAGE_PATH = "/WEB-INF/gui_includes/setup/ldap/ldap_user_group_page.xml";

	/**
	 * Plain placeholders, which the test methods replace with the escaped login or user DN after
	 * the value has passed through resolveValue.
	 */
	private static final String USERNAME_PLACEHOLDER = "${username}";
	private static final String USER_DN_PLACEHOLDER = "${userDN}";

	/**
	 * Doubled-dollar forms, which the drop handlers write into the filters they build; the test
	 * methods only ever replace the plain forms.
	 */
	private static final String ESCAPED_USERNAME_PLACEHOLDER = "$${username}";
	private static final String ESCAPED_USER_DN_PLACEHOLDER = "$${userDN}";

	/**
	 * Holds the saved properties and resolves placeholders in values before a test search or bind.
	 */
	private transient ServerConfiguration configuration;
	private SetupController setupController;

	/**
	 * Starts on the connection page in init(). next() switches it to the lookup page only when the
	 * connection check passes, and prev() switches it back.
	 */
	private String viewPath;

	/**
	 * True when LDAP is among the allowed authentication domains; when false, buildProperties
	 * writes only the domain list.
	 */
	private boolean configureLdap;
	/**
	 * True for DN-pattern mode and false for search mode; this flag chooses which checks
	 * validate() and save() run and which keys buildProperties writes.
	 */
	private boolean simpleConfiguration = true;

	/**
	 * Holds the connection settings (factory, host, port, SSL, bind DN and password), the current
	 * directory context used by the test searches, and the browse tree that drag and drop reads
	 * from.
	 */
	private LdapController ldap;

	/**
	 * Used in simple mode and by actionValidateLogin; substitution of the user name happens only
	 * during the login test.
	 */
	private String userDnPattern;

	/**
	 * Test credentials for actionValidateLogin only; buildProperties never writes them.
	 */
	private String validateUserName;
	private String validatePassword;

	private String userSearchBaseDn;
	private String userSearchFilter;
	/**
	 * SUBTREE stays the default until a saved advanced configuration replaces it.
	 */
	private SearchScope userSearchScope = SearchScope.SUBTREE;
	/**
	 * Login used only by testUserSearch.
	 */
	private String userTestLogin;
	/**
	 * True means groups are read from an attribute on the user entry; false means a separate group
	 * search with its own base, filter and scope.
	 */
	private boolean userReferencesGroup = true;
	private String userGroupAttribute;

	private String groupSearchBaseDn;
	private String groupSearchFilter;
	private SearchScope groupSearchScope = SearchScope.SUBTREE;
	private String groupCodeAttribute;

	/**
	 * Optional attribute names; each is saved only when non-blank.
	 */
	private String lnameAttribute;
	private String fnameAttribute;
	private String emailAttribute;

	/**
	 * Login used only by testGroupSearch.
	 */
	private String groupTestLogin;

	/**
	 * Records edits to connection fields so that next() re-checks the connection even when a
	 * context is already open.
	 */
	private transient ChangeTracker connectionChange = new ChangeTracker();

	public void init() {
		loadSavedConfiguration();
		viewPath = LDAP_PAGE_PATH;
	}

	@Override
	public ConfigurationCategoryType getType() {
		return ConfigurationCategoryType.LDAP;
	}

	@Override
	public void reloadSettings() {
		reload();
	}

	@Override
	public String getViewPath() {
		return viewPath;
	}

	/**
	 * Tests the connection only when none is open or a connection field changed since the last
	 * successful check. On failure the error messages are shown and the outcome is "stay", with
	 * viewPath unchanged. On success the change flag is cleared and the LdapController is reloaded
	 * before moving on.
	 */
	public String next() {
		String locator = "next";
		if (ldap.getCurrentContext() == null || connectionChange.isChanged()) {	// check current connection
			List<Message> messages = new ArrayList<Message>();
			if (!checkConnection(false, messages)) {
				messagesBean.addMessages(messages);
				locator = "stay";
			} else {
				connectionChange.clearFlag();
				ldap.reload();
			}
		}
		if ("next".equals(locator)) {
			viewPath = LDAP_USER_GROUP_PAGE_PATH;
		}
		return locator;
	}

	public String prev() {
		viewPath = LDAP_PAGE_PATH;
		return "prev";
	}

	/**
	 * Reports problems without saving. Simple mode only checks that the factory, host and pattern
	 * are filled. Advanced mode binds first and checks the lookup fields only if the bind
	 * succeeds. Nothing is checked when LDAP is off.
	 */
	public String validate() {
		if (configureLdap) {
			List<Message> messages = new ArrayList<Message>();
			if (simpleConfiguration) {
				validateContext(messages);
			} else {
				if (checkConnection(true, messages)) {
					validateLookupParams(messages);
				}
			}
			messagesBean.addMessages(messages);
		}
		return "stay";
	}

	/**
	 * Drops unsaved edits by reloading the saved properties and refreshing the category status.
	 * Returns "prev" when the reloaded configuration is simple and "stay" otherwise; viewPath
	 * itself is not touched here.
	 */
	public String reload() {
		loadSavedConfiguration();
		setupController.reloadCategoryStatus(getType());
		if (simpleConfiguration) {
			return "prev";
		}
		return "stay";
	}

	/**
	 * Runs the same checks as validate(), so advanced mode needs a working bind before the lookup
	 * fields count. A failure sets the request attribute invalidPage and skips persist(). With
	 * LDAP off there are no checks, and the domain list is saved as it is.
	 */
	public String save() {
		boolean saveEnable = true;
		if (configureLdap) {
			List<Message> messages = new ArrayList<Message>();
			if (simpleConfiguration) {
				saveEnable = validateContext(messages);
			} else {
				saveEnable = checkConnection(false, messages);
				if (saveEnable) {
					saveEnable = validateLookupParams(messages);
				}
			}
			messagesBean.addMessages(messages);
		}

		if (saveEnable) {
			persist();
		} else {
			FacesContext.getCurrentInstance().getExternalContext().getRequestMap().put("invalidPage", Boolean.TRUE);
		}
		return "stay";
	}

	/**
	 * Persists without any check, for saving settings that validation would reject.
	 */
	public String saveForce() {
		persist();
		return "stay";
	}

	/**
	 * The category status is refreshed only when updateCategory reports success.
	 */
	private void persist() {
		if (setupController.updateCategory(getType(), buildProperties())) {
			setupController.reloadCategoryStatus(getType());
		}
	}

	/**
	 * Marks the category as pending only for a real change, as judged by GuiUtils.isActualChange,
	 * so re-submitting an unchanged value leaves the category clean.
	 */
	@Override
	public void processValueChange(ValueChangeEvent event) throws AbortProcessingException {
		if (GuiUtils.isActualChange(event)) {
			setupController.markCategoryPending(getType());
		}
	}

	/**
	 * Counterpart of processValueChange for drag-and-drop, where no ValueChangeEvent exists.
	 * Callers pass the field's value before they call its setter.
	 */
	public void processDNDValueChange(String oldValue, String newValue) {
		if (GuiUtils.isActualChange(oldValue, newValue)) {
			setupController.markCategoryPending(getType());
		}
	}

	/**
	 * Rebuilds the domain list: LDAP is removed and the other entries are trimmed, then LDAP is
	 * appended at the end when enabled. For example, entries " a ", LDAP and "b" become "a,b", or
	 * "a,b" followed by the LDAP name when configureLdap is set. The order of the other entries is
	 * kept.
	 */
	private List<CommentedProperty> buildProperties() {
		List<CommentedProperty> properties = new ArrayList<CommentedProperty>();

		// Read from the resolved properties, while loadConfiguration reads the unresolved ones.
		String allowedDomains = configuration.getProperties().get("security.authentication.allowed_domains");
		List<String> domains = new ArrayList<String>();
		if (!UnicodeBlanks.isBlank(allowedDomains)) {
			domains.addAll(Arrays.asList(StringUtils.split(allowedDomains, ",")));
		}
		// A ListIterator allows removing and replacing entries in place while walking the list.
		for (ListIterator<String> iter = domains.listIterator(); iter.hasNext(); ) {
			String d = iter.next().trim();
			if (AuthType.LDAP.nameEquals(d)) {
				iter.remove();
			} else {
				iter.set(d);	// substitute for trimmed value
			}
		}

		if (!configureLdap) {
			properties.add(new CommentedProperty("security.authentication.allowed_domains", StringUtils.join(domains, ",")));

		} else {
			domains.add(AuthType.LDAP.getName());
			properties.add(new CommentedProperty("security.authentication.allowed_domains", StringUtils.join(domains, ",")));

			properties.add(new CommentedProperty("security.ldap.user_autocreate", Boolean.toString(ldap.isUserAutocreate())));
			// Optional keys are added only when non-blank.
			if (!UnicodeBlanks.isBlank(ldap.getDefaultGroup())) {
				properties.add(new CommentedProperty("security.ldap.default_user_group", ldap.getDefaultGroup()));
			}

			properties.add(new CommentedProperty("security.ldap.ctx_factory", ldap.getContextFactory()));
			properties.add(new CommentedProperty("security.ldap.url", ldap.getLdapUrl()));
			properties.add(new CommentedProperty("security.ldap.ssl.enabled", Boolean.toString(ldap.isUseSsl())));
			if (!UnicodeBlanks.isBlank(ldap.getReferral())) {
				properties.add(new CommentedProperty("security.ldap.referral", ldap.getReferral()));
			}

			// Simple mode writes just the pattern; timeout, record limit, bind credentials and
			// search keys are left out of the list.
			if (simpleConfiguration) {
				properties.add(new CommentedProperty("security.ldap.user_dn_pattern", userDnPattern));
			} else {
				// an empty DN pattern marks the advanced configuration
				properties.add(new CommentedProperty("security.ldap.user_dn_pattern", ""));
				properties.add(new CommentedProperty("security.ldap.timeout", Integer.toString(ldap.getTimeout())));
				properties.add(new CommentedProperty("security.ldap.records_limit", Integer.toString(ldap.getRecordLimit())));
				properties.add(new CommentedProperty("security.ldap.password", ldap.getPassword()));
				properties.add(new CommentedProperty("security.ldap.userDN", ldap.getUserDn()));

				properties.add(new CommentedProperty("security.ldap.user_search.base", userSearchBaseDn));
				properties.add(new CommentedProperty("security.ldap.user_search.filter", userSearchFilter));
				properties.add(new CommentedProperty("security.ldap.user_search.scope", userSearchScope.getCode()));
				// Only one of the two group sources is written. loadConfiguration infers the mode
				// from whether the groups attribute is blank, so an empty userGroupAttribute saved
				// here would reload as group-search mode.
				if (userReferencesGroup) {
					properties.add(new CommentedProperty("security.ldap.user_search.attribute.groups", userGroupAttribute));
				} else {
					properties.add(new CommentedProperty("security.ldap.groups_search.base", groupSearchBaseDn));
					properties.add(new CommentedProperty("security.ldap.groups_search.filter", groupSearchFilter));
					properties.add(new CommentedProperty("security.ldap.groups_search.scope", groupSearchScope.getCode()));
				}

				if (!UnicodeBlanks.isBlank(groupCodeAttribute)) {
					properties.add(new CommentedProperty("security.ldap.groups_search.attribute.group_code", groupCodeAttribute));
				}

				if (!UnicodeBlanks.isBlank(emailAttribute)) {
					properties.add(new CommentedProperty("security.ldap.user_search.attribute.email", emailAttribute));
				}
				if (!UnicodeBlanks.isBlank(lnameAttribute)) {
					properties.add(new CommentedProperty("security.ldap.user_search.attribute.lastname", lnameAttribute));
				}
				if (!UnicodeBlanks.isBlank(fnameAttribute)) {
					properties.add(new CommentedProperty("security.ldap.user_search.attribute.firstname", fnameAttribute));
				}
			}
		}

		return properties;
	}

	/**
	 * When allowed_domains is blank or lacks LDAP, only the two flags are set and every other
	 * field keeps its current value. Otherwise the connection settings go into the LdapController,
	 * and the DN pattern decides the mode: non-blank means simple, blank means advanced.
	 */
	public void loadConfiguration(Map<String, String> properties) {
		String allowedDomains = properties.get("security.authentication.allowed_domains");
		if (UnicodeBlanks.isBlank(allowedDomains) || AuthType.parseList(allowedDomains).contains(AuthType.LDAP) == false) {
			setConfigureLdap(false);
			setSimpleConfiguration(true);	// just default

		} else {
			setConfigureLdap(true);
			ldap.setUserAutocreate(Boolean.parseBoolean(properties.get("security.ldap.user_autocreate")));
			ldap.setDefaultGroup(properties.get("security.ldap.default_user_group"));
			ldap.setContextFactory(properties.get("security.ldap.ctx_factory"));

			try {
				// Only host and port are taken from the URL, and the SSL flag comes from its own
				// key. getPort() returns -1 when the URL has no port, and then the LdapController
				// keeps its current port. A malformed URL leaves both host and port unchanged.
				URI uri = new URI(properties.get("security.ldap.url"));
				ldap.setHost(uri.getHost());
				if (uri.getPort() != -1) {
					ldap.setPort(uri.getPort());
				}
			} catch (URISyntaxException e) {
				// ignore
			}
			ldap.setReferral(properties.get("security.ldap.referral"));

			// These keys must hold integers. Integer.parseInt throws NumberFormatException
			// otherwise, and also when the key is absent.
			ldap.setRecordLimit(Integer.parseInt(properties.get("security.ldap.records_limit")));
			ldap.setTimeout(Integer.parseInt(properties.get("security.ldap.timeout")));
			ldap.setUseSsl(Boolean.parseBoolean(properties.get("security.ldap.ssl.enabled")));
			ldap.setUserDn(properties.get("security.ldap.userDN"));
			ldap.setPassword(properties.get("security.ldap.password"));

			String dnPattern = properties.get("security.ldap.user_dn_pattern");

			// In simple mode only the pattern is loaded, so the advanced fields keep whatever
			// values they held before.
			if (!UnicodeBlanks.isBlank(dnPattern)) {	// simple configuration
				setSimpleConfiguration(true);
				setUserDnPattern(dnPattern);

			} else {	// advanced configuration
				setSimpleConfiguration(false);

				setGroupCodeAttribute(properties.get("security.ldap.groups_search.attribute.group_code"));
				setUserSearchBaseDn(properties.get("security.ldap.user_search.base"));
				setUserSearchFilter(properties.get("security.ldap.user_search.filter"));
				setUserSearchScope(SearchScope.fromString(properties.get("security.ldap.user_search.scope")));

				// A non-blank groups attribute selects the user-references-group mode; otherwise
				// the group search keys are loaded.
				String userGroupsAttribute = properties.get("security.ldap.user_search.attribute.groups");
				if (!UnicodeBlanks.isBlank(userGroupsAttribute)) {
					setUserGroupAttribute(userGroupsAttribute);
					setUserReferencesGroup(true);
				} else {
					setUserReferencesGroup(false);
					setGroupSearchBaseDn(properties.get("security.ldap.groups_search.base"));
					setGroupSearchFilter(properties.get("security.ldap.groups_search.filter"));
					setGroupSearchScope(SearchScope.fromString(
							properties.get("security.ldap.groups_search.scope")));
				}

				setEmailAttribute(properties.get("security.ldap.user_search.attribute.email"));
				setFnameAttribute(properties.get("security.ldap.user_search.attribute.firstname"));
				setLnameAttribute(properties.get("security.ldap.user_search.attribute.lastname"));

			}
		}
	}

	/**
	 * Binds with the configured bind DN and password and shows the outcome; the boolean result is
	 * not used here.
	 */
	public String testConnection() {
		List<Message> messages = new ArrayList<Message>();
		checkConnection(true, messages);
		messagesBean.addMessages(messages);
		return "stay";
	}

	/**
	 * Test connection to the LDAP server.
	 *
	 * @return false if encounters an error
	 */
	private boolean checkConnection(boolean showOpen, List<Message> messages) {
		// Both blank checks run before returning, so a missing DN and a missing password are
		// reported together. The method returns false for blank fields, for a null context or for
		// any exception, and only the blank fields and the exception add an error message.
		boolean success = true;
		if (UnicodeBlanks.isBlank(ldap.getUserDn())) {
			success = false;
			messages.add(Message.createKeyMsg(MessageType.error, ENTER_USER_DN_KEY));
		}
		if (UnicodeBlanks.isBlank(ldap.getPassword())) {
			success = false;
			messages.add(Message.createKeyMsg(MessageType.error, ENTER_USER_PASSWORD_KEY));
		}
		if (success) {
			try {
				// The context is closed right after the success message, so this only proves that
				// the bind works.
				InitialDirContext ctx = ldap.connect(ldap.getUserDn(), ldap.getPassword());
				if (ctx != null) {
					messages.add(Message.createKeyMsg(MessageType.info, "MSG_LDAP_CONNECTION_OPEN"));
					ctx.close();
				} else {
					success = false;
				}
			} catch (Exception e) {
				success = false;
				messages.add(Message.createKeyMsg(MessageType.error, "MSG_LDAP_CONNECTION_ERROR", e));
			}
		}
		return success;
	}

	/**
	 * Builds the login DN in two steps: placeholders from the configuration are resolved first,
	 * then ${username} is replaced with the DN-escaped test name. For example, the pattern
	 * "uid=${username},ou=people" with the name "jo" gives "uid=jo,ou=people". A bind with that DN
	 * and the test password is the whole check. All three blank checks run, so every missing field
	 * is reported at once.
	 */
	public String actionValidateLogin() {
		boolean process = true;
		if (UnicodeBlanks.isBlank(validateUserName)) {
			process = false;
			messagesBean.addMessage(Message.createKeyMsg(MessageType.error, ENTER_USER_NAME_KEY));
		}
		if (UnicodeBlanks.isBlank(validatePassword)) {
			process = false;
			messagesBean.addMessage(Message.createKeyMsg(MessageType.error, ENTER_USER_PASSWORD_KEY));
		}
		if (UnicodeBlanks.isBlank(userDnPattern)) {
			process = false;
			messagesBean.addMessage(Message.createKeyMsg(MessageType.error, ENTER_USER_DN_PATTERN_KEY));
		}
		if (process) {
			String userDn = null;
			try {
				userDn = resolveValue("security.ldap.user_dn_pattern", userDnPattern);
				userDn = userDn.replace(USERNAME_PLACEHOLDER, LdapAuthenticator.escapeDn(validateUserName));

				InitialDirContext ctx = ldap.connect(userDn, validatePassword);
				if (ctx != null) {
					messagesBean.addMessage(Message.createKeyMsg(MessageType.info, LDAP_LOGIN_OK_KEY).addParam(userDn));
					ctx.close();
				}
			} catch (Exception e) {
				int paramCount = 0;
				// userDn is still null here if the failure came before the DN was built.
				messagesBean.addMessage(Message.createKeyMsg(MessageType.error, LDAP_LOGIN_FAILED_KEY, e)
						.addParam(userDn));
			}
		}
		return "stay";
	}

	public String validateLookup() {
		List<Message> messages = new ArrayList<Message>();
		validateLookupParams(messages);
		messagesBean.addMessages(messages);
		return "stay";
	}

	/**
	 * Checks only that the required fields are filled; no server is contacted. The required set
	 * depends on userReferencesGroup, and groupCodeAttribute is required in both modes. The info
	 * message is added only when every check passes.
	 */
	private boolean validateLookupParams(List<Message> messages) {
		boolean success = true;
		if (UnicodeBlanks.isBlank(userSearchBaseDn)) {
			messages.add(Message.createKeyMsg(MessageType.error, ENTER_USER_SEARCH_BASE_DN_KEY));
			success = false;
		}
		if (UnicodeBlanks.isBlank(userSearchFilter)) {
			messages.add(Message.createKeyMsg(MessageType.error, ENTER_USER_SEARCH_FILTER_KEY));
			success = false;
		}
		if (userReferencesGroup) {
			if (UnicodeBlanks.isBlank(userGroupAttribute)) {
				messages.add(Message.createKeyMsg(MessageType.error, ENTER_USER_GROUP_ATTRIBUTE_KEY));
				success = false;
			}
		} else {
			if (UnicodeBlanks.isBlank(groupSearchBaseDn)) {
				messages.add(Message.createKeyMsg(MessageType.error, ENTER_GROUP_SEARCH_BASE_DN_KEY));
				success = false;
			}
			if (UnicodeBlanks.isBlank(groupSearchFilter)) {
				messages.add(Message.createKeyMsg(MessageType.error, ENTER_GROUP_SEARCH_FILTER_KEY));
				success = false;
			}
		}
		if (UnicodeBlanks.isBlank(groupCodeAttribute)) {
			messages.add(Message.createKeyMsg(MessageType.error, ENTER_GROUP_CODE_ATTRIBUTE_KEY));
			success = false;
		}

		if (success) {
			messages.add(Message.createKeyMsg(MessageType.info, VALID_GROUP_LOOKUP_PARAMS_KEY));
		}
		return success;
	}

	/**
	 * Resolves the filter, puts the filter-escaped test login in place of ${username}, searches
	 * under the resolved base with the open context and lists the DN of each match. The local
	 * filter shadows the field, so the no-match message shows the substituted filter but the
	 * unresolved base. The outcome is always "success".
	 */
	public String testUserSearch() {
		boolean process = true;
		if (UnicodeBlanks.isBlank(userSearchBaseDn)) {
			messagesBean.addMessage(Message.createKeyMsg(MessageType.error, ENTER_USER_SEARCH_BASE_DN_KEY));
			process = false;
		}
		if (UnicodeBlanks.isBlank(userSearchFilter)) {
			messagesBean.addMessage(Message.createKeyMsg(MessageType.error, ENTER_USER_SEARCH_FILTER_KEY));
			process = false;
		}
		if (UnicodeBlanks.isBlank(userTestLogin)) {
			messagesBean.addMessage(Message.createKeyMsg(MessageType.error, ENTER_USER_NAME_KEY));
			process = false;
		}
		if (process) {
			try {
				boolean found = false;

				String userSearchFilter = resolveValue("security.ldap.user_search.filter", this.userSearchFilter);
				userSearchFilter = userSearchFilter.replace(USERNAME_PLACEHOLDER, LdapAuthenticator.escapeSearchFilterPart(userTestLogin));

				NamingEnumeration<SearchResult> results = ldap.getCurrentContext().search(resolveValue("security.ldap.user_search.base", userSearchBaseDn), userSearchFilter, userSearchControls());
				while (results.hasMore()) {
					found = true;
					SearchResult foundUser = results.next();
					messagesBean.addMessage(Message.createKeyMsg(MessageType.info, USER_FOUND_KEY).addParam(foundUser.getNameInNamespace()));
				}
				if (!found) {
					messagesBean.addMessage(Message.createKeyMsg(MessageType.error, NO_USER_FOUND_KEY).addParam(userSearchBaseDn).addParam(userSearchFilter));
				}
			} catch (Exception e) {
				messagesBean.addMessage(Message.createKeyMsg(MessageType.error, LDAP_SEARCH_ERROR_KEY, e));
			}
		}
		return "success";
	}

	/**
	 * Count limit 10, time limit 5000 ms, all attributes (null list), no object return and no link
	 * dereferencing, so at most ten entries are listed.
	 */
	private SearchControls userSearchControls() {
		return new SearchControls(userSearchScope.getSearchScope(), 10l, 5000, null, false, false);
	}

	private SearchControls groupSearchControls() {
		return new SearchControls(groupSearchScope.getSearchScope(), 10l, 5000, null, false, false);
	}

	/**
	 * Finds the test user first, then lists its groups in one of two ways. In the first mode it
	 * reads the group attribute from the user entry. In the second it runs the group search with
	 * ${username} and ${userDN} filled in, then reads the group code of each group found. Returns
	 * "fail" only when no user matches and "success" otherwise, including after a search error.
	 */
	public String testGroupSearch() {
		boolean process = true;
		if (UnicodeBlanks.isBlank(userSearchBaseDn)) {
			messagesBean.addMessage(Message.createKeyMsg(MessageType.error, ENTER_USER_SEARCH_BASE_DN_KEY));
			process = false;
		}
		if (UnicodeBlanks.isBlank(userSearchFilter)) {
			messagesBean.addMessage(Message.createKeyMsg(MessageType.error, ENTER_USER_SEARCH_FILTER_KEY));
			process = false;
		}
		if (UnicodeBlanks.isBlank(groupTestLogin)) {
			messagesBean.addMessage(Message.createKeyMsg(MessageType.error, ENTER_USER_NAME_KEY));
			process = false;
		}

		if (userReferencesGroup) {
			if (UnicodeBlanks.isBlank(userGroupAttribute)) {
				messagesBean.addMessage(Message.createKeyMsg(MessageType.error, ENTER_USER_GROUP_ATTRIBUTE_KEY));
				process = false;
			}
		} else {
			if (UnicodeBlanks.isBlank(groupSearchBaseDn)) {
				messagesBean.addMessage(Message.createKeyMsg(MessageType.error, ENTER_GROUP_SEARCH_BASE_DN_KEY));
				process = false;
			}
			if (UnicodeBlanks.isBlank(groupSearchFilter)) {
				messagesBean.addMessage(Message.createKeyMsg(MessageType.error, ENTER_GROUP_SEARCH_FILTER_KEY));
				process = false;
			}
		}
		if (UnicodeBlanks.isBlank(groupCodeAttribute)) {
			messagesBean.addMessage(Message.createKeyMsg(MessageType.error, ENTER_GROUP_CODE_ATTRIBUTE_KEY));
			process = false;
		}
		if (process) {
			try {
				String userSearchFilter = resolveValue("security.ldap.user_search.filter", this.userSearchFilter);
				userSearchFilter = userSearchFilter.replace(USERNAME_PLACEHOLDER, LdapAuthenticator.escapeSearchFilterPart(groupTestLogin));

				String userDn = null;
				NamingEnumeration<SearchResult> userSearchResult = ldap.getCurrentContext().search(resolveValue("security.ldap.user_search.base", userSearchBaseDn), userSearchFilter, userSearchControls());
				// Only the first match is used; any other users matching the filter are ignored.
				if (userSearchResult.hasMore()) {
					userDn = userSearchResult.next().getNameInNamespace();
				}
				if (userDn == null) {
					// Unlike in testUserSearch, this message shows the filter field before
					// resolution and substitution.
					messagesBean.addMessage(Message.createKeyMsg(MessageType.error, NO_USER_FOUND_KEY).addParam(userSearchBaseDn).addParam(this.userSearchFilter));
					return "fail";
				}

				if (userReferencesGroup) {
					String userAttributeGroups = resolveValue("security.ldap.user_search.attribute.groups", userGroupAttribute);
					Attributes ua = ldap.getCurrentContext().getAttributes(userDn, new String[]{ userAttributeGroups });
					boolean found = false;

					// get returns null when the entry lacks the attribute, which leads to the
					// no-groups message.
					Attribute attribute = ua.get(userAttributeGroups);
					if (attribute != null) {
						NamingEnumeration<?> ugroups = attribute.getAll();
						while (ugroups.hasMore()) {
							found = true;
							messagesBean.addMessage(Message.createKeyMsg(MessageType.info, FOUND_USER_GROUP_KEY).addParam(String.valueOf(ugroups.next())));
						}
					}
					if (!found) {
						messagesBean.addMessage(Message.createKeyMsg(MessageType.error, NO_GROUPS_FOR_ATTRIBUTE_KEY).
								addParam(userGroupAttribute));
					}
				} else {
					String groupSearchFilter = resolveValue("security.ldap.groups_search.filter", this.groupSearchFilter);
					// The user DN is filter-escaped because it is placed inside a search filter
					// value, not used as a name.
					groupSearchFilter = groupSearchFilter
							.replace(USERNAME_PLACEHOLDER, LdapAuthenticator.escapeSearchFilterPart(groupTestLogin))
							.replace(USER_DN_PLACEHOLDER, LdapAuthenticator.escapeSearchFilterPart(userDn));

					NamingEnumeration<SearchResult> results = ldap.getCurrentContext().search(resolveValue("security.ldap.groups_search.base", groupSearchBaseDn), groupSearchFilter, groupSearchControls());
					boolean found = false;
					while (results.hasMore()) {
						found = true;
						SearchResult g = results.next();
						// Resolved on each pass, and the result is the same for every group.
						String groupCodeAttribute = resolveValue("security.ldap.groups_search.attribute.group_code", this.groupCodeAttribute);
						messagesBean.addMessage(Message.createKeyMsg(MessageType.info, FOUND_USER_GROUP_KEY).addParam(g.getNameInNamespace()));
						// One more read per group to fetch its code attribute; groupCode.get()
						// yields a single value, so only one code is shown per group.
						Attribute groupCode = ldap.getCurrentContext().getAttributes(g.getNameInNamespace(), new String[] { groupCodeAttribute }).get(groupCodeAttribute);
						if (groupCode != null) {
							messagesBean.addMessage(Message.createKeyMsg(MessageType.info, GROUP_CODE_KEY).addParam(String.valueOf(groupCode.get())));
						} else {
							messagesBean.addMessage(Message.createKeyMsg(MessageType.error, GROUP_CODE_NOT_FOUND_KEY).addParam(this.groupCodeAttribute));
						}
					}
					if (!found) {
						messagesBean.addMessage(Message.createKeyMsg(MessageType.error, NO_GROUP_FOUND_KEY).addParam(groupSearchBaseDn).addParam(groupSearchFilter));
					}
				}
			} catch (Exception e) {
				messagesBean.addMessage(Message.createKeyMsg(MessageType.error, LDAP_SEARCH_ERROR_KEY, e));
			}
		}
		return "success";
	}

	/**
	 * Builds a one-term filter from the dragged attribute; dragging "uid" gives
	 * "(uid=$${username})". The old filter is passed to processDNDValueChange before the setter
	 * overwrites it.
	 */
	public void onUserSearchFilterDrop(DragDropEvent event) {
		TypedTreeNode2<LdapNodeData> node = findDraggedNode(event);
		if (node != null && (node.getTypedData() != null) && (node.getTypedData().getAttribute() != null)) {
			String newFilter = "(" + node.getTypedData().getAttribute() + "=" + ESCAPED_USERNAME_PLACEHOLDER + ")";
			processDNDValueChange(userSearchFilter, newFilter);
			setUserSearchFilter(newFilter);
		}
	}

	/**
	 * Takes the DN of the dragged tree node as the user search base.
	 */
	public void onUserSearchBaseDrop(DragDropEvent event) {
		TypedTreeNode2<LdapNodeData> node = findDraggedNode(event);
		if (node != null && (node.getTypedData() != null) && (node.getTypedData().getDn() != null)) {
			processDNDValueChange(userSearchBaseDn, node.getTypedData().getDn());
			setUserSearchBaseDn(node.getTypedData().getDn());
		}
	}

	/**
	 * Chooses the placeholder by the dragged attribute's values: if any value looks like a DN, the
	 * filter matches the user DN, otherwise the user name. If a sibling objectClass node has a
	 * value starting with "groupOf", the filter is wrapped with it. For example, a dragged
	 * "member" with value "uid=jo,ou=people" next to objectClass values [top, groupOfNames] gives
	 * "(&(objectClass=groupOfNames)(member=$${userDN}))".
	 */
	public void onGroupSearchFilterDrop(DragDropEvent event) {
		TypedTreeNode2<LdapNodeData> node = findDraggedNode(event);
		if (node != null) {
			String newFilter;
			if (containsDnPattern(node.getTypedData())) {
				newFilter = "(" + node.getTypedData().getAttribute() + "=" + ESCAPED_USER_DN_PLACEHOLDER + ")";
			} else {
				newFilter = "(" + node.getTypedData().getAttribute() + "=" + ESCAPED_USERNAME_PLACEHOLDER + ")";
			}

			if (node.getParent() != null) {
				TypedTreeNode2<LdapNodeData> objectClassNode = findObjectClassNode(node.getParent());
				if (objectClassNode != null) {
					for (String value : getAttributeValues(objectClassNode.getTypedData())) {
						// The first matching objectClass value wins, and the rest are not
						// examined.
						if (value.startsWith("groupOf")) {
							newFilter = "(&(objectClass=" + value + ")" + newFilter + ")";
							break;
						}
					}
				}
			}

			processDNDValueChange(groupSearchFilter, newFilter);
			setGroupSearchFilter(newFilter);
		}
	}

	/**
	 * Looks only at the direct children of the given node and returns the first one whose
	 * attribute is objectClass, or null if there is none.
	 */
	private TypedTreeNode2<LdapNodeData> findObjectClassNode(TypedTreeNode2<LdapNodeData> parentNode) {
		if (parentNode.getChildCount() > 0) {
			for (TypedTreeNode2<LdapNodeData> child : parentNode.getTypedChildren()) {
				if (child.getTypedData() != null && "objectClass".equals(child.getTypedData().getAttribute())) {
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * A String value becomes a one-element list, and a List value becomes each element passed
	 * through String.valueOf, so null elements turn into "null". Any other value, null included,
	 * gives an empty list.
	 */
	private List<String> getAttributeValues(LdapNodeData node) {
		if (node.getValue() instanceof String) {
			return Collections.singletonList((String) node.getValue());

		} else if (node.getValue() instanceof List<?>) {
			List<?> values = (List<?>) node.getValue();
			List<String> result = new ArrayList<String>(values.size());
			for (Object val : values) {
				result.add(String.valueOf(val));
			}
			return result;
		}
		return Collections.emptyList();
	}

	/**
	 * True as soon as one value contains a name=value run; "cn=x" counts, "x" does not.
	 */
	private boolean containsDnPattern(LdapNodeData node) {
		for (String value : getAttributeValues(node)) {
			Matcher matcher = GROUP_ATTRIBUTE_PATTERN.matcher(value);
			if (matcher.find()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first-name, last-name, email, group-code and user-group drop handlers all copy the
	 * dragged node's attribute name into their field, after marking the category pending if it
	 * differs.
	 */
	public void onFirstNameAttrDrop(DragDropEvent event) {
		TypedTreeNode2<LdapNodeData> node = findDraggedNode(event);
		if (node != null && (node.getTypedData() != null) && (node.getTypedData().getAttribute() != null)) {
			processDNDValueChange(fnameAttribute, node.getTypedData().getAttribute());
			setFnameAttribute(node.getTypedData().getAttribute());
		}
	}

	public void onLastNameAttrDrop(DragDropEvent event) {
		TypedTreeNode2<LdapNodeData> node = findDraggedNode(event);
		if (node != null && (node.getTypedData() != null) && (node.getTypedData().getAttribute() != null)) {
			processDNDValueChange(lnameAttribute, node.getTypedData().getAttribute());
			setLnameAttribute(node.getTypedData().getAttribute());
		}
	}

	public void onEmailAttrDrop(DragDropEvent event) {
		TypedTreeNode2<LdapNodeData> node = findDraggedNode(event);
		if (node != null && (node.getTypedData() != null) && (node.getTypedData().getAttribute() != null)) {
			processDNDValueChange(emailAttribute, node.getTypedData().getAttribute());
			setEmailAttribute(node.getTypedData().getAttribute());
		}
	}

	public void onGroupCodeAttributeDrop(DragDropEvent event) {
		TypedTreeNode2<LdapNodeData> node = findDraggedNode(event);
		if (node != null && (node.getTypedData() != null) && (node.getTypedData().getAttribute() != null)) {
			processDNDValueChange(groupCodeAttribute, node.getTypedData().getAttribute());
			setGroupCodeAttribute(node.getTypedData().getAttribute());
		}
	}

	/**
	 * Takes the DN of the dragged tree node as the group search base.
	 */
	public void onGroupSearchBaseDrop(DragDropEvent event) {
		TypedTreeNode2<LdapNodeData> node = findDraggedNode(event);
		if (node != null && (node.getTypedData() != null) && (node.getTypedData().getDn() != null)) {
			processDNDValueChange(groupSearchBaseDn, node.getTypedData().getDn());
			setGroupSearchBaseDn(node.getTypedData().getDn());
		}
	}

	public void onUserGroupAttrDrop(DragDropEvent event) {
		TypedTreeNode2<LdapNodeData> node = findDraggedNode(event);
		if (node != null && (node.getTypedData() != null) && (node.getTypedData().getAttribute() != null)) {
			processDNDValueChange(userGroupAttribute, node.getTypedData().getAttribute());
			setUserGroupAttribute(node.getTypedData().getAttribute());
		}
	}

	/**
	 * One item per SearchScope constant, with the enum as the value and its code as the label.
	 */
	public List<SelectItem> getSearchScopes() {
		List<SelectItem> items = new ArrayList<SelectItem>();
		for (SearchScope scope : SearchScope.values()) {
			items.add(new SelectItem(scope, scope.getCode()));
		}
		return items;
	}

	/**
	 * Checks only that the fields are filled and makes no connection; all three are checked so
	 * every gap is reported.
	 */
	private boolean validateContext(List<Message> messages) {
		boolean success = true;

		if (UnicodeBlanks.isBlank(ldap.getContextFactory())) {
			success = false;
			messages.add(Message.createKeyMsg(MessageType.error, "MSG_ENTER_LDAP_CTX_FACTORY"));
		}
		if (UnicodeBlanks.isBlank(ldap.getHost())) {
			success = false;
			messages.add(Message.createKeyMsg(MessageType.error, "MSG_ENTER_LDAP_HOST"));
		}
		if (UnicodeBlanks.isBlank(userDnPattern)) {
			success = false;
			messages.add(Message.createKeyMsg(MessageType.error, ENTER_USER_DN_PATTERN_KEY));
		}

		return success;
	}

	@SuppressWarnings("unchecked")
	private TypedTreeNode2<LdapNodeData> findDraggedNode(DragDropEvent event) {
		// The drag id is split on ':' and its second-to-last segment is taken as the row key;
		// "a:b:0_1:c" gives "0_1". An id without ':' yields null.
		String[] components = event.getDragId().split(":");
		if (components.length > 1) {
			String draggedRowKey = components[components.length - 2];
			UITree tree = ldap.getRequestController().getLdapTree();
			String currentRowKey = tree.getRowKey();
			try {
				// The tree is moved to the dragged row only to read its node, and the finally
				// block restores the previous row key even if the read throws.
				tree.setRowKey(draggedRowKey);
				return (TypedTreeNode2<LdapNodeData>) tree.getRowNode();
			} finally {
				tree.setRowKey(currentRowKey);
			}
		}
		return null;
	}

	/**
	 * Unresolved values keep placeholders in the form as written, so saving writes them back
	 * unchanged; only the test actions resolve them, through resolveValue.
	 */
	private void loadSavedConfiguration() {
		loadConfiguration(configuration.getUnresolvedProperties());
	}

	/**
	 * A blank value (null or whitespace) is returned as it is without calling the resolver.
	 * Otherwise the value is wrapped in a one-entry map under its property key, passed to
	 * configuration.resolve, and read back under the same key.
	 */
	private String resolveValue(String key, String value) {
		if (UnicodeBlanks.isBlank(value)) {
			return value;
		}
		Map<String, String> tmp = Collections.singletonMap(key, value);
		tmp = configuration.resolve(tmp);
		return tmp.get(key);
	}

	public boolean isConfigureLdap() {
		return configureLdap;
	}

	public void setConfigureLdap(boolean configureLdap) {
		this.configureLdap = configureLdap;
	}

	public boolean isSimpleConfiguration() {
		return simpleConfiguration;
	}

	public void setSimpleConfiguration(boolean simpleConfiguration) {
		this.simpleConfiguration = simpleConfiguration;
	}

	public String getUserDnPattern() {
		return userDnPattern;
	}

	public void setUserDnPattern(String userDnPattern) {
		this.userDnPattern = userDnPattern;
	}

	public String getValidateUserName() {
		return validateUserName;
	}

	public void setValidateUserName(String validateUserName) {
		this.validateUserName = validateUserName;
	}

	public String getValidatePassword() {
		return validatePassword;
	}

	public void setValidatePassword(String validatePassword) {
		this.validatePassword = validatePassword;
	}

	public String getUserSearchBaseDn() {
		return userSearchBaseDn;
	}

	public void setUserSearchBaseDn(String userSearchBaseDn) {
		this.userSearchBaseDn = userSearchBaseDn;
	}

	public String getUserSearchFilter() {
		return userSearchFilter;
	}

	public void setUserSearchFilter(String userSearchFilter) {
		this.userSearchFilter = userSearchFilter;
	}

	public SearchScope getUserSearchScope() {
		return userSearchScope;
	}

	public void setUserSearchScope(SearchScope userSearchScope) {
		this.userSearchScope = userSearchScope;
	}

	public boolean isUserReferencesGroup() {
		return userReferencesGroup;
	}

	public void setUserReferencesGroup(boolean userReferencesGroup) {
		this.userReferencesGroup = userReferencesGroup;
	}

	public String getUserGroupAttribute() {
		return userGroupAttribute;
	}

	public void setUserGroupAttribute(String userGroupAttribute) {
		this.userGroupAttribute = userGroupAttribute;
	}

	public String getGroupSearchBaseDn() {
		return groupSearchBaseDn;
	}

	public void setGroupSearchBaseDn(String groupSearchBaseDn) {
		this.groupSearchBaseDn = groupSearchBaseDn;
	}

	public String getGroupSearchFilter() {
		return groupSearchFilter;
	}

	public void setGroupSearchFilter(String groupSearchFilter) {
		this.groupSearchFilter = groupSearchFilter;
	}

	public SearchScope getGroupSearchScope() {
		return groupSearchScope;
	}

	public void setGroupSearchScope(SearchScope groupSearchScope) {
		this.groupSearchScope = groupSearchScope;
	}

	public String getUserTestLogin() {
		return userTestLogin;
	}

	public void setUserTestLogin(String aUserTestLogin) {
		userTestLogin = aUserTestLogin;
	}

	public String getGroupTestLogin() {
		return groupTestLogin;
	}

	public void setGroupTestLogin(String aGroupTestLogin) {
		groupTestLogin = aGroupTestLogin;
	}

	public String getGroupCodeAttribute() {
		return groupCodeAttribute;
	}

	public void setGroupCodeAttribute(String groupCodeAttribute) {
		this.groupCodeAttribute = groupCodeAttribute;
	}

	public String getLnameAttribute() {
		return lnameAttribute;
	}

	public void setLnameAttribute(String lnameAttribute) {
		this.lnameAttribute = lnameAttribute;
	}

	public String getFnameAttribute() {
		return fnameAttribute;
	}

	public void setFnameAttribute(String fnameAttribute) {
		this.fnameAttribute = fnameAttribute;
	}

	public String getEmailAttribute() {
		return emailAttribute;
	}

	public void setEmailAttribute(String emailAttribute) {
		this.emailAttribute = emailAttribute;
	}

	/**
	 * Public so the tracker can be referenced as a listener from outside this bean.
	 */
	public ChangeTracker getConnectionChange() {
		return connectionChange;
	}

	public LdapController getLdap() {
		return ldap;
	}

	/**
	 * The three setters are injection points; init() and loadConfiguration need ldap and
	 * configuration, and persist and reload need setupController.
	 */
	@Resource
	public void setLdap(LdapController ldap) {
		this.ldap = ldap;
	}

	@Resource
	public void setCloverConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Resource
	public void setSetupController(SetupController setupController) {
		this.setupController = setupController;
	}

}
