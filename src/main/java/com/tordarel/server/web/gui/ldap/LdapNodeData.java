/*
 * Holds the data behind every node of the LDAP tree, and the constructor used fixes the node's
 * kind: an entry with name and DN, an attribute with its value, a page range, or a placeholder or
 * next-page marker. getKey turns that data into the node's label and getType into a category for
 * the page. In every use shown, parentNode is the tree node that carries this data, so getType
 * classifies an entry by reading the attribute nodes below it.
 */
package com.tordarel.server.web.gui.ldap;

import com.tordarel.server.web.gui.tree.TypedItem;
import com.tordarel.server.web.gui.tree.TypedTreeNode2;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.naming.NameClassPair;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Data structure for the domain object tree.
 * 
 */
public class LdapNodeData implements TypedItem {
	
	/**
	 * Distinguished name of the entry.
	 */
	private String dn;
	/**
	 * Name of the entry.
	 */
	private String name;
	/**
	 * Name of the attribute.
	 */
	private String attribute;
	/**
	 * Value of the attribute.
	 */
	private Object value;
	
	/**
	 * Compared with dn in getType to pick the person_me type.
	 */
	private String loggedDn;
	
	/**
	 * Offset of the entries in the page.
	 */
	private int offset;
	
	/**
	 * Number of entries on the page.
	 */
	private int count = -1;
	
	/**
	 * Cookie of the page.
	 */
	private byte[] cookie;
	
	/**
	 * Indicates that this is the placeholder marker node.
	 */
	private boolean placeholderMarker;
	
	/**
	 * Indicates that this is the next page marker node.
	 */
	private boolean nextPageMarker;
	
	/**
	 * In every use in LdapController this is the tree node the data is set on, not that node's
	 * parent; hasAttributeValue walks its children.
	 */
	private TypedTreeNode2<LdapNodeData> parentNode; 
	
	public static LdapNodeData createPlaceholderMarker(TypedTreeNode2<LdapNodeData> parentNode) {
		LdapNodeData data = new LdapNodeData(parentNode);
		data.placeholderMarker = true;
		return data;
	}
	
	public static LdapNodeData createNextPageMarker(TypedTreeNode2<LdapNodeData> parentNode) {
		LdapNodeData data = new LdapNodeData(parentNode);
		data.nextPageMarker = true;
		return data;
	}
	
	protected LdapNodeData(TypedTreeNode2<LdapNodeData> parentNode) {
		this.parentNode = parentNode;
	}
	
	public LdapNodeData(int offset, int count, TypedTreeNode2<LdapNodeData> parentNode) {
		this.offset = offset;
		this.count = count;
		this.parentNode = parentNode;
	}
	
	public LdapNodeData(int offset, byte[] cookie, TypedTreeNode2<LdapNodeData> parentNode) {
		this.offset = offset;
		this.parentNode = parentNode;
		// The cookie is copied, so later changes to the array passed in do not affect this node; a
		// null cookie throws NullPointerException here.
		this.cookie = cookie.clone();
	}
	
	public LdapNodeData(SearchResult searchResult, TypedTreeNode2<LdapNodeData> parentNode) {
		this.name = searchResult.getName();
		this.dn = searchResult.getNameInNamespace();
		this.parentNode = parentNode;
	}
	
	public LdapNodeData(String name, TypedTreeNode2<LdapNodeData> parentNode) {
		this.name = name;
		this.dn = name;
		this.parentNode = parentNode;
	}
	
	public LdapNodeData(NameClassPair next, TypedTreeNode2<LdapNodeData> parentNode) {
		this.name = next.getName();
		this.dn = next.getNameInNamespace();
		this.parentNode = parentNode;
	}
	
	@SuppressWarnings("unchecked")
	public LdapNodeData(Attribute attribute, TypedTreeNode2<LdapNodeData> parentNode) throws NamingException {
		this.attribute = attribute.getID();
		// A single value is stored as it is; any other count, zero included, is stored as a List
		// of all values, which hasAttributeValue handles separately.
		this.value = (attribute.size() == 1) ? attribute.get() : Collections.list(attribute.getAll());
		this.parentNode = parentNode;
	}

	public byte[] getCookie() {
		return cookie;
	}
	
	public int getOffset() {
		return offset;
	}
	
	public int getCount() {
		return count;
	}
	
	public String getAttribute() {
		return attribute;
	}

	public Object getValue() {
		return value;
	}

	public String getDn() {
		return dn;
	}

	public String getName() {
		return name;
	}
	
	public String getLoggedDn() {
		return loggedDn;
	}
	
	public void setLoggedDn(String loggedDn) {
		this.loggedDn = loggedDn;
	}

	public boolean isPlaceholderMarker() {
		return placeholderMarker;
	}

	public boolean isNextPageMarker() {
		return nextPageMarker;
	}

	/**
	 * Page data comes first: with count set, offset 100 and count 50 give "[101 - 150]", and with
	 * only a cookie, offset 100 gives "[101 - ...]". Entries show their name and attributes their
	 * ID, while markers, which have neither, fall back to toString.
	 */
	public String getKey() {
		if (count >= 0) {
			return String.format("[%d - %d]", offset + 1, offset + count);
		} else if (cookie != null) {
			return String.format("[%d - ...]", offset + 1);
		}
		if (name != null) {
			return name;
		} else if (attribute != null) {
			return attribute;
		} else {
			return toString();
		}
	}

	@Override
	public String getType() {
		// Page nodes are recognised by a non-default offset or count. The checks after this run in
		// order, so an entry whose objectClass includes both person and organizationalUnit is
		// typed person.
		if (offset != 0 || count != -1) {
			return "page";
		}
		if (attribute != null) {
			return "attribute";
		} else {
			if (loggedDn != null && loggedDn.equals(dn)) {
				return "person_me";
			} else if (hasAttributeValue("objectClass", "dcObject", "locality")) {
				return "domain";
			} else if (hasAttributeValue("objectClass", "organizationalPerson", "posixAccount", "person", "account", "inetOrgPerson")) {
				return "person";
			} else if (hasAttributeValue("objectClass", "posixGroup", "groupOfNames", "groupOfUniqueNames")) {
				return "group";
			} else if (hasAttributeValue("objectClass", "organizationalUnit", "organization")) {
				return "org_unit";
			} else {
				return "node";
			}
		}
	}

	/**
	 * Finds the first child of parentNode holding the named attribute and returns whether its
	 * value matches any of values; later children with the same attribute are not checked. A
	 * single value must equal a string exactly, so objectClass ["top", "person"] matches "person"
	 * but a single "Person" does not.
	 */
	protected boolean hasAttributeValue(String attribute, String... values) {
		if (parentNode == null || parentNode.getChildCount() <= 0) {
			return false;
		} else {
			for (TypedTreeNode2<LdapNodeData> child: parentNode.getTypedChildren()) {
				if (child.getTypedData() == null || !Objects.equals(attribute, child.getTypedData().getAttribute())) {
					continue;
				}
				Object value = child.getTypedData().getValue();
				if (value instanceof List) {
					return CollectionUtils.containsAny((List<?>) value, Arrays.asList(values));
				} else {
					for (String elem: values) {
						if (Objects.equals(value, elem)) {
							return true;
						}
					}
				}
			}
			return false;
		}
	}
}
