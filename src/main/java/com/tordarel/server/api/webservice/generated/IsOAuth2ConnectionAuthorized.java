package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="sessionToken" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="configSandboxUrl" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="properties" type="{}WSProperties" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "configSandboxUrl",
    "properties"
})
@XmlRootElement(name = "IsOAuth2ConnectionAuthorized")
public class IsOAuth2ConnectionAuthorized {

    // Required in the schema, but this class holds null until it is set.
    @XmlElement(required = true)
    protected String sessionToken;
    @XmlElement(required = true)
    protected String configSandboxUrl;
    // Optional (minOccurs 0): when null, no element is written at all.
    protected WSProperties properties;

    /**
     * Gets the value of the sessionToken property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * Sets the value of the sessionToken property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    /**
     * Gets the value of the configSandboxUrl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConfigSandboxUrl() {
        return configSandboxUrl;
    }

    /**
     * Sets the value of the configSandboxUrl property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConfigSandboxUrl(String value) {
        this.configSandboxUrl = value;
    }

    /**
     * Gets the value of the properties property.
     * 
     * @return
     *     possible object is
     *     {@link WSProperties }
     *     
     */
    public WSProperties getProperties() {
        // May return null, since the element is optional.
        return properties;
    }

    /**
     * Sets the value of the properties property.
     * 
     * @param value
     *     allowed object is
     *     {@link WSProperties }
     *     
     */
    public void setProperties(WSProperties value) {
        this.properties = value;
    }

}
