package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DatabaseMetadataStaticInfo complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DatabaseMetadataStaticInfo">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="databaseProductName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="databaseProductVersion" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="identifierQuoteString" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="catalogTerm" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="userName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="databaseProductNameException" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="databaseProductVersionException" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="identifierQuoteStringException" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="catalogTermException" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="userNameException" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DatabaseMetadataStaticInfo", propOrder = {
    "databaseProductName",
    "databaseProductVersion",
    "identifierQuoteString",
    "catalogTerm",
    "userName",
    "databaseProductNameException",
    "databaseProductVersionException",
    "identifierQuoteStringException",
    "catalogTermException",
    "userNameException"
})
public class DatabaseMetadataStaticInfo {

    // The first five fields are required and the five *Exception fields are optional. propOrder
    // puts all values first, then all exceptions, regardless of the order of the accessors below.
    @XmlElement(required = true)
    protected String databaseProductName;
    @XmlElement(required = true)
    protected String databaseProductVersion;
    @XmlElement(required = true)
    protected String identifierQuoteString;
    @XmlElement(required = true)
    protected String catalogTerm;
    @XmlElement(required = true)
    protected String userName;
    // Optional, so this element is left out of the XML when null. Each *Exception field pairs with
    // the value field of the same stem.
    @XmlElement(required = false)
    protected String databaseProductNameException;
    // Left out of the XML when null, like the other optional *Exception fields.
    @XmlElement(required = false)
    protected String databaseProductVersionException;
    // Pairs with identifierQuoteString. Its getter and setter are split around that field's
    // getter, but the XML order comes from propOrder only.
    @XmlElement(required = false)
    protected String identifierQuoteStringException;
    // Optional; a null keeps the element out of the output.
    @XmlElement(required = false)
    protected String catalogTermException;
    // The last element in propOrder; left out of the output when null.
    @XmlElement(required = false)
    protected String userNameException;

    /**
     * Gets the value of the databaseProductName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDatabaseProductName() {
        // Returns null when unset, even though the element is required.
        return databaseProductName;
    }

    /**
     * Sets the value of the databaseProductName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDatabaseProductName(String value) {
        this.databaseProductName = value;
    }

    /**
     * Gets the value of the databaseProductNameException property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDatabaseProductNameException() {
        // Null means the element was absent from the XML.
        return databaseProductNameException;
    }

    /**
     * Sets the value of the databaseProductNameException property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDatabaseProductNameException(String value) {
        this.databaseProductNameException = value;
    }

    /**
     * Gets the value of the databaseProductVersion property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDatabaseProductVersion() {
        return databaseProductVersion;
    }

    /**
     * Sets the value of the databaseProductVersion property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDatabaseProductVersion(String value) {
        this.databaseProductVersion = value;
    }

    /**
     * Gets the value of the databaseProductVersionException property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDatabaseProductVersionException() {
        return databaseProductVersionException;
    }

    /**
     * Sets the value of the databaseProductVersionException property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDatabaseProductVersionException(String value) {
        this.databaseProductVersionException = value;
    }

    /**
     * Gets the value of the identifierQuoteString property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIdentifierQuoteString() {
        // Returns the stored string as is. An empty string and null are different values here.
        return identifierQuoteString;
    }

    /**
     * Gets the value of the identifierQuoteStringException property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIdentifierQuoteStringException() {
        return identifierQuoteStringException;
    }

    /**
     * Sets the value of the identifierQuoteStringException property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIdentifierQuoteStringException(String value) {
        this.identifierQuoteStringException = value;
    }

    /**
     * Sets the value of the identifierQuoteString property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIdentifierQuoteString(String value) {
        // The setter sits after the exception accessors, which has no effect on serialization
        // order.
        this.identifierQuoteString = value;
    }

    /**
     * Gets the value of the catalogTerm property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCatalogTerm() {
        return catalogTerm;
    }

    /**
     * Sets the value of the catalogTerm property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCatalogTerm(String value) {
        this.catalogTerm = value;
    }

    /**
     * Gets the value of the catalogTermException property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCatalogTermException() {
        return catalogTermException;
    }

    /**
     * Sets the value of the catalogTermException property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCatalogTermException(String value) {
        this.catalogTermException = value;
    }

    /**
     * Gets the value of the userName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUserName() {
        // Returns null when unset.
        return userName;
    }

    /**
     * Sets the value of the userName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUserName(String value) {
        this.userName = value;
    }

    /**
     * Gets the value of the userNameException property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUserNameException() {
        // Null when the optional element was absent.
        return userNameException;
    }

    /**
     * Sets the value of the userNameException property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUserNameException(String value) {
        this.userNameException = value;
    }

}
