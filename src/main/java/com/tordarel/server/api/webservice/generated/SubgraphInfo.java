package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for SubgraphInfo complex type.
 * 
 * <pre>
 * &lt;complexType name="SubgraphInfo">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="path" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="icon" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="mediumIcon" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="largeIcon" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SubgraphInfo", propOrder = { "path", "description", "icon", "mediumIcon", "largeIcon" })
public class SubgraphInfo {

	// Field access type means JAXB binds these fields directly, so renaming a field changes the
	// XML element name unless @XmlElement gives an explicit name.
	@XmlElement(required = true)
	protected String path;
	@XmlElement(required = true)
	protected String description;
	@XmlElement(required = true)
	protected String icon;
	@XmlElement(required = true)
	protected String mediumIcon;
	@XmlElement(required = true)
	protected String largeIcon;

	/**
	 * Gets the value of the path property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Sets the value of the path property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setPath(String value) {
		// The value is stored as given with no check, so null or an empty path is accepted here.
		this.path = value;
	}

	/**
	 * Gets the value of the description property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the value of the description property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDescription(String value) {
		this.description = value;
	}

	/**
	 * Gets the value of the icon property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getIcon() {
		return icon;
	}

	/**
	 * Sets the value of the icon property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setIcon(String value) {
		this.icon = value;
	}

	/**
	 * Gets the value of the mediumIcon property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getMediumIcon() {
		// The three icon fields are independent; nothing here derives one size from another, so
		// each must be set on its own.
		return mediumIcon;
	}

	/**
	 * Sets the value of the mediumIcon property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setMediumIcon(String value) {
		this.mediumIcon = value;
	}

	/**
	 * Gets the value of the largeIcon property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getLargeIcon() {
		return largeIcon;
	}

	/**
	 * Sets the value of the largeIcon property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setLargeIcon(String value) {
		this.largeIcon = value;
	}

}
