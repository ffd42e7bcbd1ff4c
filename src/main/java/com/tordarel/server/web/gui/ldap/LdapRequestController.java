/*
 * Holds a reference to the page's PrimeFaces tree component through a plain getter and setter.
 */
package com.tordarel.server.web.gui.ldap;

import org.primefaces.component.api.UITree;

public class LdapRequestController {

	private UITree ldapTree;

	public UITree getLdapTree() {
		return ldapTree;
	}

	public void setLdapTree(UITree ldapTree) {
		this.ldapTree = ldapTree;
	}

}
