/*
 * Describes a subgraph a library exposes: the inherited path and description plus small, medium
 * and large icon values. Each icon getter returns "" instead of null, so callers can use the value
 * directly. With XmlAccessType.NONE, JAXB binds only members annotated for it, and none here are.
 */
package com.tordarel.server.library;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.NONE)
public class SubgraphInfo extends AbstractLibraryInfo {

	private static final long serialVersionUID = 1L;

	private String icon;
	private String mediumIcon;
	private String largeIcon;
	
	public SubgraphInfo() {
	}

	public SubgraphInfo(String path, String description) {
		setPath(path);
		setDescription(description);
	}

	public SubgraphInfo(String path, String description, String icon, String mediumIcon, String largeIcon) {
		setPath(path);
		setDescription(description);
		setIcon(icon);
		setMediumIcon(mediumIcon);
		setLargeIcon(largeIcon);
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIcon() {
		// Empty string stands for no icon.
		if (this.icon == null) {
			return "";
		}

		return this.icon;
	}

	public void setMediumIcon(String mediumIcon) {
		this.mediumIcon = mediumIcon;
	}

	public String getMediumIcon() {
		if (this.mediumIcon == null) {
			return "";
		}
		
		return this.mediumIcon;
	}

	public void setLargeIcon(String largeIcon) {
		this.largeIcon = largeIcon;
	}

	public String getLargeIcon() {
		if (this.largeIcon == null) {
			return "";
		}
		
		return this.largeIcon;
	}
}
