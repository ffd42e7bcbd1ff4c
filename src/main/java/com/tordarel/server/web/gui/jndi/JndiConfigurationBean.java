/*
 * Holds the JNDI connection settings edited in the GUI: factory class, provider URL, principal,
 * credentials, security level, extra properties and starting context. It also suggests starting
 * contexts from a fixed table keyed by servlet container. Both init() and reset() fill the
 * suggestions through loadContextsForContainer, which also preselects the table's first entry. The
 * container info must be injected before either of them runs.
 */
package com.tordarel.server.web.gui.jndi;

import com.tordarel.server.ContainerInfoProvider;
import com.tordarel.server.web.gui.BaseController;
import com.tordarel.server.web.gui.ManualTaskProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.faces.model.SelectItem;

import org.jetel.util.string.UnicodeBlanks;

public class JndiConfigurationBean extends BaseController {

	/**
	 * Marker shown in the context list for "no starting context"; JndiConfigurationSelector treats
	 * it like a blank value and lists bindings from the root.
	 */
	public static final String EMPTY_VALUE = "<empty>";

	/**
	 * Constant names are passed as the JNDI security authentication value, so they must stay the
	 * lower-case words none, simple and strong.
	 */
	public enum SecurityLevel {
		none, simple, strong
	}
	
	/**
	 * Containers missing from this table get no suggestions and no preselected starting context.
	 */
	private static final Map<ContainerInfoProvider.ContainerType, List<String>> contextsByContainer;
	
	static {
		Map<ContainerInfoProvider.ContainerType, List<String>> init = new HashMap<>();
		// Collections.unmodifiableMap wraps rather than copies, so the entries put into init below
		// are still visible through this read-only view.
		contextsByContainer = Collections.unmodifiableMap(init);

		init.put(ContainerInfoProvider.ContainerType.TOMCAT, Collections.unmodifiableList(Arrays.asList("java:comp/env", EMPTY_VALUE)));
		
		List<String> commonContexts = Collections.unmodifiableList(Arrays.asList(EMPTY_VALUE, "java:", "java:comp"));
		init.put(ContainerInfoProvider.ContainerType.GLASSFISH, commonContexts);
		init.put(ContainerInfoProvider.ContainerType.OPENLIBERTY, commonContexts);
	}
	
	private String initialContextFactory;

	private String providerUrl;

	private String principal;

	private String credentials;

	private SecurityLevel securityLevel;

	private ManualTaskProperties properties = new ManualTaskProperties();

	private String startingContext;
	
	private List<String> contextNames = Collections.emptyList();

	private ContainerInfoProvider containerInfo;

	public void init() {
		loadContextsForContainer();
	}

	/**
	 * The first list entry becomes the default starting context: java:comp/env for Tomcat, and the
	 * empty marker for GlassFish and OpenLiberty. If the container has no entry, startingContext
	 * and contextNames keep their previous values.
	 */
	private void loadContextsForContainer() {
		List<String> commonlyUsedContexts = contextsByContainer.get(containerInfo.getContainer());

		if (commonlyUsedContexts != null) {
			startingContext = commonlyUsedContexts.get(0);
			// Copied so that suggestContext filters a private list.
			contextNames = new ArrayList<>(commonlyUsedContexts);
		}
	}

	/**
	 * Does a case-insensitive substring filter over contextNames using the trimmed query. For
	 * example, " COMP " becomes "comp" and keeps only java:comp from the GlassFish list. A blank
	 * query returns every name, and the result is always a new list.
	 */
	public List<String> suggestContext(final String query) {
		String matchString = query;
		if (matchString != null) {
			matchString = matchString.trim().toLowerCase();
		}

		List<String> filtered = new ArrayList<>(contextNames);

		if (!UnicodeBlanks.isBlank(matchString)) {
			for (Iterator<String> it = filtered.iterator(); it.hasNext();) {
				String current = it.next();
				if (!current.toLowerCase().contains(matchString)) {
					it.remove();
				}
			}
		}
		
		return filtered;
	}

	/**
	 * Clears every setting, including the extra properties, then reloads the container defaults so
	 * the starting context is preselected again.
	 */
	public void reset() {
		initialContextFactory = null;
		providerUrl = null;
		principal = null;
		credentials = null;
		securityLevel = null;

		properties.clear();

		startingContext = null;

		loadContextsForContainer();
	}

	/**
	 * @return security levels options for menu button
	 */
	public List<SelectItem> getSecurityLevels() {
		// Adds one item per security level in declaration order, each item wrapping the enum
		// constant as its value.
		List<SelectItem> result = new ArrayList<>();
		for (SecurityLevel level : SecurityLevel.values()) {
			result.add(new SelectItem(level));
		}
		return result;
	}

	public String getInitialContextFactoryClass() {
		return initialContextFactory;
	}

	public void setInitialContextFactoryClass(String factoryClass) {
		this.initialContextFactory = factoryClass;
	}

	public String getProviderUrl() {
		return providerUrl;
	}

	public void setProviderUrl(String providerUrl) {
		this.providerUrl = providerUrl;
	}

	public String getPrincipal() {
		return principal;
	}

	public void setPrincipal(String principal) {
		this.principal = principal;
	}

	public String getCredentials() {
		return credentials;
	}

	public void setCredentials(String credentials) {
		this.credentials = credentials;
	}

	public SecurityLevel getSecurityLevel() {
		return securityLevel;
	}

	public void setSecurityLevel(SecurityLevel securityLevel) {
		this.securityLevel = securityLevel;
	}

	public ManualTaskProperties getProperties() {
		return properties;
	}

	public String getStartingContext() {
		return startingContext;
	}

	public void setStartingContext(String startingContext) {
		this.startingContext = startingContext;
	}

	@Resource
	public void setContainerInfo(ContainerInfoProvider containerInfo) {
		this.containerInfo = containerInfo;
	}

}
