/*
 * Backs a page that binds to an LDAP server with a simple bind and shows its entries as a lazily
 * loaded tree. reload and loadRoots open the long-lived ldapContext and build the root model,
 * either below a user-given root DN or from the server's naming contexts or root listing. Later
 * tree expansions reuse that same context, so loadRoots must have connected before onNodeExpanded
 * can load anything. Each entry node carries its attributes as children plus a placeholder, which
 * onNodeExpanded swaps for the real children; these are fetched one level at a time with the
 * paged-results control. Large levels are split into page nodes followed by a next-page node that
 * holds the server cookie for the following page, and failures are reported as keyed messages
 * through messagesBean rather than thrown.
 */
package com.tordarel.server.web.gui.ldap;

import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.web.gui.BaseController;
import com.tordarel.server.web.gui.LoginController;
import com.tordarel.server.web.gui.tree.TypedTreeNode;
import com.tordarel.server.web.gui.tree.TypedTreeNode2;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Resource;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.servlet.http.HttpSessionBindingEvent;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;
import org.jetel.util.string.UnicodeBlanks;
import org.primefaces.event.NodeExpandEvent;

public class LdapController extends BaseController {

	private static final long serialVersionUID = 1L;

	/**
	 * The server is asked for this many entries per paged-results round trip, so a level with more
	 * entries than this is split into page nodes.
	 */
	private static final int PAGE_SIZE = 100;

	private static final Logger LOG = Logger.getLogger(LdapController.class);

	private static final String CLOSE_ERROR_KEY = "MSG_LDAP_CLOSE_ERROR";
	public static final String CONNECTION_OPEN_KEY = "MSG_LDAP_CONNECTION_OPEN";
	public static final String CONNECTION_ERROR_KEY = "MSG_LDAP_CONNECTION_ERROR";
	private static final String FETCH_CHILDREN_ERROR_KEY = "MSG_LDAP_FETCH_CHILDREN_ERROR";
	private static final String LDAP_ERROR_KEY = "MSG_LDAP_ERROR";

	private static final String NO_ENTRIES_KEY = "MSG_NO_LDAP_ENTRIES_ENTER_ROOT_SELECTOR";
	
	public static final String CTX_FACTORY_KEY = "MSG_ENTER_LDAP_CTX_FACTORY";
	public static final String HOST_KEY = "MSG_ENTER_LDAP_HOST";

	/**
	 * Maps the three JNDI search scopes to short lowercase codes.
	 */
	public enum SearchScope {
		OBJECT(SearchControls.OBJECT_SCOPE, "object"),
		ONELEVEL(SearchControls.ONELEVEL_SCOPE, "onelevel"),
		SUBTREE(SearchControls.SUBTREE_SCOPE, "subtree");

		private final int searchScope;
		private final String code;

		private SearchScope(int searchScope, String code) {
			this.searchScope = searchScope;
			this.code = code;
		}

		public int getSearchScope() {
			return searchScope;
		}

		public String getCode() {
			return code;
		}

		/**
		 * Accepts either the lowercase code or the constant name, so "subtree" and "SUBTREE" both
		 * give SUBTREE; null gives null, and any other text makes valueOf throw
		 * IllegalArgumentException.
		 */
		public static SearchScope fromString(String code) {
			if (code == null) {
				return null;
			}
			for (SearchScope scope : SearchScope.values()) {
				if (code.equals(scope.code)) {
					return scope;
				}
			}
			return SearchScope.valueOf(code);
		}

	}
	
	private static final String DEFAULT_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
	private static final String NAMING_CONTEXTS_ATTR = "namingContexts";

	// config
	private LdapRequestController requestController;

	private boolean userAutocreate;
	private String defaultGroup;

	// connection
	private String contextFactory = DEFAULT_CONTEXT_FACTORY;
	private String host;
	/**
	 * Default LDAP port; getLdapUrl leaves the port out of the URL when it is zero or negative.
	 */
	private int port = 389;
	/**
	 * Passed to SearchControls.setTimeLimit, which takes milliseconds, so 10000 allows each search
	 * ten seconds.
	 */
	private int timeout = 10000;
	/**
	 * Count limit for each one-level search, applied in addition to paging.
	 */
	private int recordLimit = 1000;
	private boolean useSsl;
	/**
	 * Optional value for Context.REFERRAL, one of the choices from getReferrals; it is left out of
	 * the environment when blank.
	 */
	private String referral;

	private String password;

	// tree model
	private String userDn;
	private String rootSelector;
	/**
	 * Root of the tree shown on the page; transient, so neither it nor ldapContext is kept when
	 * the session is serialized.
	 */
	private transient TypedTreeNode2<LdapNodeData> model;

	/**
	 * Shared connection used by every search and attribute read after loadRoots; request controls
	 * are set on it per search and cleared afterwards.
	 */
	private transient InitialLdapContext ldapContext;

	/**
	 * Closes the current connection before loadRoots opens a new one. A failed close only produces
	 * a warning and keeps the old reference, which loadRoots then overwrites if it connects.
	 */
	public String reload() {
		if (ldapContext != null) {
			try {
				ldapContext.close();
				ldapContext = null;
			} catch (NamingException e) {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.warn, CLOSE_ERROR_KEY));
			}
		}
		loadRoots();
		return "success";
	}

	/**
	 * Test action that binds with the configured DN and password, reports success and closes the
	 * context at once, without touching the tree or ldapContext.
	 */
	public String connect() {
		try {
			InitialDirContext ctx = connect(userDn, password);
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.info, CONNECTION_OPEN_KEY));
			ctx.close();
		} catch (Exception e) {
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, CONNECTION_ERROR_KEY, e));
		}
		return "stay";
	}

	/**
	 * Two kinds of expansion are handled: an entry whose placeholder child is still present gets
	 * its one-level children loaded, and a next-page node gets the following page. Any other node
	 * has already been loaded, so expanding it again does nothing.
	 */
	public void onNodeExpanded(NodeExpandEvent event) {
		
		TypedTreeNode2<LdapNodeData> parentNode = (TypedTreeNode2<LdapNodeData>) event.getTreeNode();
		if (hasPlaceholder(parentNode)) {
			// The placeholder is removed before loading, so a failed load is not retried on the
			// next expansion; the error message is its only trace.
			removePlaceholder(parentNode);
			try {
				loadChildren(parentNode.getTypedData().getDn(), parentNode);
			} catch (Exception e) {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, FETCH_CHILDREN_ERROR_KEY, e).addParam(parentNode.getTypedData().getDn()));
			}
		} else if (hasNextPage(parentNode)) {
			// Removing the marker first means a second expansion of the same node will not fetch
			// the page again, even if the fetch below fails.
			removeNextPageMarker(parentNode);
			try {
				loadNextPage(parentNode);
			} catch (Exception e) {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, FETCH_CHILDREN_ERROR_KEY, e).addParam(parentNode.getTypedData().getDn()));
			}
		}
	}

	/**
	 * Runs a one-level search under parent with a non-critical paged-results control and appends
	 * the results to parentNode. Without a cookie in the response, the entries become direct
	 * children. With one, they are grouped under a page node labelled with their range, followed
	 * by a next-page node holding the cookie; 100 results give a page node "[1 - 100]" and a
	 * next-page node "[101 - ...]".
	 */
	private void loadChildren(String parent, TypedTreeNode2<LdapNodeData> parentNode) throws IOException, NamingException {

		final SearchControls cons = new SearchControls();
		cons.setCountLimit(recordLimit);
		cons.setTimeLimit(timeout);
		cons.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		
		try {
			byte[] cookie = null;
			
			// prepare controls
			PagedResultsControl control = new PagedResultsControl(PAGE_SIZE, false);
			// The control applies to every operation on the shared context until the finally block
			// clears it, so attribute reads elsewhere do not carry paging.
			ldapContext.setRequestControls(new Control[] { control });
			
			// fetch first page
			List<TypedTreeNode2<LdapNodeData>> children = new ArrayList<>();
			NamingEnumeration<SearchResult> searchResults = ldapContext.search(parent, "(objectClass=*)", cons);
			while (searchResults.hasMore()) {
				SearchResult searchResult = searchResults.next();
				TypedTreeNode2<LdapNodeData> newNode = createEntryNode(searchResult);
				children.add(newNode);
			}
			
			// The response controls are read only after the result enumeration has been consumed,
			// once the search has finished.
			Control[] responseControls = ldapContext.getResponseControls();
			if (responseControls != null) {
				for (Control resultControl : responseControls) {
					if (resultControl instanceof PagedResultsResponseControl) {
						PagedResultsResponseControl prrc = (PagedResultsResponseControl) resultControl;
						// A non-null cookie is taken to mean the server has more entries for this
						// level.
						cookie = prrc.getCookie();
						break;
					}
				}
			}

			if (cookie == null) {
				// no more pages
				for (TypedTreeNode2<LdapNodeData> child: children) {
					parentNode.addChild(child);
				}
			} else {
				// more pages
				TypedTreeNode2<LdapNodeData> pageNode = new TypedTreeNode<LdapNodeData>();
				// Page node with offset 0 and the number of entries read, so getKey labels it "[1
				// - n]".
				pageNode.setTypedData(new LdapNodeData(0, children.size(), pageNode));
				parentNode.addChild(pageNode);
				for (TypedTreeNode2<LdapNodeData> child: children) {
					pageNode.addChild(child);
				}
				// add next page marker as the last node in the tree
				TypedTreeNode2<LdapNodeData> nextPageNode = new TypedTreeNode<LdapNodeData>();
				// The next-page node carries the cookie and the offset where the next page starts;
				// its only child is a next-page marker, which hasNextPage looks for when the node
				// is expanded.
				nextPageNode.setTypedData(new LdapNodeData(children.size(), cookie, nextPageNode));
				nextPageNode.addChild(createNextPageNode());
				parentNode.addChild(nextPageNode);
			}
		} finally {
			// unset LDAP controls
			ldapContext.setRequestControls(new Control[]{});
		}
	}

	/**
	 * Fetches the page after the one recorded in node's cookie, searching under the DN of node's
	 * parent entry, and turns node itself into a page node. Its data is replaced with the start
	 * offset and the number of entries read, which drops the cookie. If the server returns another
	 * cookie, a new next-page node is appended to the parent entry, so the node "[101 - ...]"
	 * receiving 100 entries becomes "[101 - 200]" and a node "[201 - ...]" is added.
	 */
	private void loadNextPage(TypedTreeNode2<LdapNodeData> node) throws IOException, NamingException {
		
		TypedTreeNode2<LdapNodeData> parentNode = node.getParent();
		LdapNodeData pageNodeData = node.getTypedData();
		
		if (pageNodeData.getCookie() == null) {
			return; // no more pages
		}
		
		final SearchControls cons = new SearchControls();
		cons.setCountLimit(recordLimit);
		cons.setTimeLimit(timeout);
		cons.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		
		try {
			// prepare controls
			PagedResultsControl control = new PagedResultsControl(PAGE_SIZE, pageNodeData.getCookie(), true);
			ldapContext.setRequestControls(new Control[] { control });

			// fetch next page
			NamingEnumeration<SearchResult> searchResults = ldapContext.search(parentNode.getTypedData().getDn(), "(objectClass=*)", cons);	
			List<TypedTreeNode2<LdapNodeData>> children = new ArrayList<>();
			while (searchResults.hasMore()) {
				SearchResult searchResult = searchResults.next();
				TypedTreeNode2<LdapNodeData> newNode = createEntryNode(searchResult);
				children.add(newNode);
			}
			
			// remove the marker
			removeNextPageMarker(node);
			
			// add children to this page node
			for (TypedTreeNode2<LdapNodeData> child : children) {
				node.addChild(child);
			}
			// update offset and count of the page node
			node.setTypedData(new LdapNodeData(pageNodeData.getOffset(), children.size(), node));
			
			Control[] responseControls = ldapContext.getResponseControls();
			if (responseControls != null) {
				for (Control resultControl : responseControls) {
					if (resultControl instanceof PagedResultsResponseControl) {
						PagedResultsResponseControl prrc = (PagedResultsResponseControl) resultControl;
						// A null cookie means this was the last page, so no next-page node is
						// added.
						if (prrc.getCookie() != null) {
							// there are more pages, add next page marker
							TypedTreeNode2<LdapNodeData> nextPageNode = new TypedTreeNode<LdapNodeData>();
							// The next page starts where this one ended, here 100 + 100 = 200,
							// labelled "[201 - ...]".
							nextPageNode.setTypedData(new LdapNodeData(pageNodeData.getOffset() + children.size(), prrc.getCookie(), nextPageNode));
							nextPageNode.addChild(createNextPageNode());
							parentNode.addChild(nextPageNode);
							return;
						}
					}
				}
			}
		} finally {
			// unset LDAP controls
			ldapContext.setRequestControls(new Control[]{});
		}
	}

	/**
	 * Builds a node for one search result: first a placeholder child that onNodeExpanded later
	 * replaces with sub-entries, then one child per attribute returned with the result. These
	 * attribute children also let LdapNodeData.getType classify the entry by its objectClass
	 * values.
	 */
	private TypedTreeNode2<LdapNodeData> createEntryNode(SearchResult searchResult) throws NamingException {
		TypedTreeNode2<LdapNodeData> node = new TypedTreeNode<LdapNodeData>();
		node.setTypedData(new LdapNodeData(searchResult, node));
		node.addChild(createPlaceholderNode());

		Attributes attributes = searchResult.getAttributes();

		NamingEnumeration<String> ids = attributes.getIDs();
		while (ids.hasMore()) {
			String next = ids.next();
			Attribute attribute = attributes.get(next);
			if (attribute != null) {
				TypedTreeNode2<LdapNodeData> child = new TypedTreeNode<LdapNodeData>();
				child.setTypedData(new LdapNodeData(attribute, child));
				node.addChild(child);
			}
		}
		return node;
	}

	/**
	 * Reads all attributes of node's DN with a separate request and adds them as children; used
	 * for root entries, which come from namingContexts or a listing and carry no attributes of
	 * their own.
	 */
	private void loadAttributes(TypedTreeNode2<LdapNodeData> node) throws NamingException {
		Attributes attributes = ldapContext.getAttributes(node.getTypedData().getDn());

		NamingEnumeration<String> ids = attributes.getIDs();
		while (ids.hasMore()) {
			String next = ids.next();
			Attribute attribute = attributes.get(next);
			TypedTreeNode2<LdapNodeData> child = new TypedTreeNode<LdapNodeData>();
			child.setTypedData(new LdapNodeData(attribute, child));
			node.addChild(child);
		}
	}

	/**
	 * Opens a fresh connection and rebuilds the tree model. A user-given rootSelector becomes the
	 * root node itself, with its one-level children loaded below it. Otherwise the root DSE's
	 * namingContexts values, or failing that a listing of the empty name, become top-level entries
	 * with eagerly loaded attributes and a placeholder. model is replaced only when a connection
	 * was made, so missing settings or a failed bind keep the previous tree.
	 */
	void loadRoots() {
		TypedTreeNode2<LdapNodeData> rootNode = new TypedTreeNode<LdapNodeData>();
		try {
			InitialLdapContext ctx = connect(userDn, password);
			// connect has already posted a message for each missing setting.
			if (ctx == null) {
				return; // connection settings are missing
			}
			ldapContext = ctx;
		} catch (NamingException e) {
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, CONNECTION_ERROR_KEY, e));
			return;
		}

		List<String> contexts = new ArrayList<String>();

		if (!UnicodeBlanks.isBlank(rootSelector)) {
			// use the user-provided root DN
			try {
				rootNode.setTypedData(new LdapNodeData(rootSelector, rootNode));
				loadChildren(rootSelector, rootNode);
			} catch (IOException| NamingException e) {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, LDAP_ERROR_KEY, e));
			}
		} else {
			try {
				// The empty name addresses the server's root entry, and only namingContexts is
				// requested from it.
				Attributes rootAttributes = ldapContext.getAttributes("", new String[] { NAMING_CONTEXTS_ATTR });
				Attribute namingContexts = rootAttributes.get(NAMING_CONTEXTS_ATTR);
				if (namingContexts != null) {
					NamingEnumeration<?> all = namingContexts.getAll();
					while (all.hasMore()) {
						Object next = all.next();
						if (next instanceof byte[]) {
							// Binary naming contexts are shown as hex strings, which then also
							// serve as their DNs.
							contexts.add(Hex.encodeHexString((byte[]) next));
						} else {
							contexts.add(String.valueOf(next));
						}
					}
				}
			} catch (NamingException e) {
				// no contexts available
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, LDAP_ERROR_KEY, e));
			}
			
			// Also reached when reading namingContexts failed, so the listing serves as a
			// fallback.
			if (contexts.isEmpty()) {
				// no contexts, try listing root
				try {
					NamingEnumeration<NameClassPair> nse = ldapContext.list("");
					while (nse.hasMore()) {
						NameClassPair next = nse.next();
						TypedTreeNode2<LdapNodeData> treeNode = new TypedTreeNode<LdapNodeData>();
						treeNode.setTypedData(new LdapNodeData(next, treeNode));
						loadAttributes(treeNode);
						treeNode.addChild(createPlaceholderNode());
						rootNode.addChild(treeNode);
					}
				} catch (NamingException e) {
					messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, LDAP_ERROR_KEY, e));
				}
			} else {
				try {
					// A NamingException ends the loop, and the entries already added stay in the
					// tree.
					for (String name : contexts) {
						TypedTreeNode2<LdapNodeData> treeNode = new TypedTreeNode<LdapNodeData>();
						treeNode.setTypedData(new LdapNodeData(name, treeNode));
						loadAttributes(treeNode);
						treeNode.addChild(createPlaceholderNode());
						rootNode.addChild(treeNode);
					}
				} catch (NamingException e) {
					messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, LDAP_ERROR_KEY, e));
				}
			}
			// Checked only when no root selector was given; a root that is still a leaf asks the
			// user for one.
			if (rootNode.isLeaf()) {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.warn, NO_ENTRIES_KEY));
			}
		}

		model = rootNode;
	}

	private TypedTreeNode2<LdapNodeData> createPlaceholderNode() {
		TypedTreeNode2<LdapNodeData> placeholderNode = new TypedTreeNode<LdapNodeData>();
		placeholderNode.setTypedData(LdapNodeData.createPlaceholderMarker(placeholderNode));
		return placeholderNode;
	}

	/**
	 * Scans only the direct children for a placeholder marker, skipping children without typed
	 * data.
	 */
	private boolean hasPlaceholder(TypedTreeNode2<LdapNodeData> node) {
		if (node.getChildCount() == 0) {
			return false;
		}
		for (TypedTreeNode2<LdapNodeData> child : node.getTypedChildren()) {
			if (child.getTypedData() != null && child.getTypedData().isPlaceholderMarker()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes and returns just the first placeholder marker found, or null when there is none.
	 */
	private TypedTreeNode2<LdapNodeData> removePlaceholder(TypedTreeNode2<LdapNodeData> node) {
		if (node.getChildCount() > 0) {
			Iterator<TypedTreeNode2<LdapNodeData>> it = node.getTypedChildren().iterator();
			while (it.hasNext()) {
				TypedTreeNode2<LdapNodeData> next = it.next();
				if (next.getTypedData() != null && next.getTypedData().isPlaceholderMarker()) {
					it.remove();
					return next;
				}
			}
		}
		return null;
	}

	/**
	 * True when a direct child is a next-page marker, which is how onNodeExpanded tells a
	 * next-page node from an entry.
	 */
	private boolean hasNextPage(TypedTreeNode2<LdapNodeData> node) {
		if (node.getChildCount() == 0) {
			return false;
		}
		for (TypedTreeNode2<LdapNodeData> child : node.getTypedChildren()) {
			if (child.getTypedData() != null && child.getTypedData().isNextPageMarker()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Removes and returns just the first next-page marker found, or null when there is none.
	 */
	private TypedTreeNode2<LdapNodeData> removeNextPageMarker(TypedTreeNode2<LdapNodeData> node) {
		if (node.getChildCount() > 0) {
			Iterator<TypedTreeNode2<LdapNodeData>> it = node.getTypedChildren().iterator();
			while (it.hasNext()) {
				TypedTreeNode2<LdapNodeData> next = it.next();
				if (next.getTypedData() != null && next.getTypedData().isNextPageMarker()) {
					it.remove();
					return next;
				}
			}
		}
		return null;
	}

	private TypedTreeNode2<LdapNodeData> createNextPageNode() {
		TypedTreeNode2<LdapNodeData> nextPageNode = new TypedTreeNode<LdapNodeData>();
		nextPageNode.setTypedData(LdapNodeData.createNextPageMarker(nextPageNode));
		return nextPageNode;
	}

	/**
	 * Checks both contextFactory and host before connecting, so both missing-setting messages can
	 * appear together, and returns null instead of throwing when either is blank. Otherwise it
	 * binds with simple authentication as user with pass, and a failed bind surfaces as the
	 * NamingException from the InitialLdapContext constructor.
	 */
	public InitialLdapContext connect(String user, String pass) throws NamingException {
		boolean ok = true;
		if (UnicodeBlanks.isBlank(contextFactory)) {
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, CTX_FACTORY_KEY));
			ok = false;
		}
		if (UnicodeBlanks.isBlank(host)) {
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, HOST_KEY));
			ok = false;
		}
		if (ok) {
			Hashtable<String, Object> env = new Hashtable<String, Object>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
			String ldapURL = getLdapUrl();
			env.put(Context.PROVIDER_URL, ldapURL);
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, user);
			env.put(Context.SECURITY_CREDENTIALS, pass);
			// SSL is requested through the security protocol property, while getLdapUrl keeps the
			// ldap scheme and the configured port.
			if (useSsl) {
				env.put(Context.SECURITY_PROTOCOL, "ssl");
			}
			if (!UnicodeBlanks.isBlank(referral)) {
				env.put(Context.REFERRAL, referral);
			}
			return new InitialLdapContext(env, null);
		} else {
			return null;
		}
	}

	/**
	 * The three values JNDI accepts for Context.REFERRAL.
	 */
	public List<SelectItem> getReferrals() {
		List<SelectItem> items = new ArrayList<SelectItem>(3);
		items.add(new SelectItem("follow"));
		items.add(new SelectItem("ignore"));
		items.add(new SelectItem("throw"));
		return items;
	}

	/**
	 * Names of the groups that serverFacade returns for the current session token.
	 */
	public List<SelectItem> getUserGroups() {
		List<SelectItem> groups = new LinkedList<SelectItem>();
		for (UserGroup ug : serverFacade.getUserGroupsList(getSessionToken())) {
			groups.add(new SelectItem(ug.getName()));
		}
		return groups;
	}

    /**
     * Any change to the watched field clears the chosen default group.
     */
    public void updateGroupsCombo(ValueChangeEvent event) {
        defaultGroup = "";
    }

	@Override
	public void valueUnbound(HttpSessionBindingEvent event) {
		if (ldapContext != null) {
			try {
				ldapContext.close();
			} catch (NamingException e) {
				LOG.warn("Could not close context.", e);
			}
		}
	}

	public String getLdapUrl() {
		String ldapURL = "ldap://" + host;
		if (port > 0) {
			ldapURL += ":" + port;
		}
		return ldapURL;
	}
	
	// bean getters and setters

	public boolean isUserAutocreate() {
		return userAutocreate;
	}

	public void setUserAutocreate(boolean userAutocreate) {
		this.userAutocreate = userAutocreate;
	}

	public String getDefaultGroup() {
		return defaultGroup;
	}

	public void setDefaultGroup(String defaultGroup) {
		this.defaultGroup = defaultGroup;
	}

	/**
	 * null until loadRoots connects, and again after reload has closed the context if reconnecting
	 * fails.
	 */
	public DirContext getCurrentContext() {
		return ldapContext;
	}

	public String getContextFactory() {
		return contextFactory;
	}

	public void setContextFactory(String contextFactory) {
		this.contextFactory = contextFactory;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public boolean isUseSsl() {
		return useSsl;
	}

	public void setUseSsl(boolean useSsl) {
		this.useSsl = useSsl;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public TypedTreeNode2<LdapNodeData> getModel() {
		return model;
	}

	public void setModel(TypedTreeNode2<LdapNodeData> model) {
		this.model = model;
	}

	public String getRootSelector() {
		return rootSelector;
	}

	public void setRootSelector(String rootSelector) {
		this.rootSelector = rootSelector;
	}

	public String getUserDn() {
		return userDn;
	}

	public void setUserDn(String userDn) {
		this.userDn = userDn;
	}

	public String getReferral() {
		return referral;
	}

	public void setReferral(String referral) {
		this.referral = referral;
	}

	public int getRecordLimit() {
		return recordLimit;
	}

	public void setRecordLimit(int recordLimit) {
		this.recordLimit = recordLimit;
	}

	public LdapRequestController getRequestController() {
		return requestController;
	}

	@Resource
	public void setRequestController(LdapRequestController requestController) {
		this.requestController = requestController;
	}
	
	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}
}
