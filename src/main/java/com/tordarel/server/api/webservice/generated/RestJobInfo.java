package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for RestJobInfo complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType name="RestJobInfo">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="id" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         <element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="sandboxCode" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="jobFile" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="urlPath" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="methods" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *         <element name="enabled" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="category" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="sslConfigurationName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RestJobInfo", propOrder = {
    "id",
    "name",
    "sandboxCode",
    "jobFile",
    "urlPath",
    "methods",
    "enabled",
    "category",
    "sslConfigurationName"
})
public class RestJobInfo {

    // A primitive long defaults to 0, which cannot be told apart from an explicit 0.
    protected long id;
    @XmlElement(required = true)
    protected String name;
    @XmlElement(required = true)
    protected String sandboxCode;
    @XmlElement(required = true)
    protected String jobFile;
    @XmlElement(required = true)
    protected String urlPath;
    // Optional and unbounded; it has no setter and is reached through the live list returned by
    // getMethods.
    protected List<String> methods;
    // Defaults to false when it is never set.
    protected boolean enabled;
    // Optional (minOccurs 0), so null means the element is left out.
    protected String category;
    // Required in the schema, even though category just above it is optional.
    @XmlElement(required = true)
    protected String sslConfigurationName;

    /**
     * Gets the value of the id property.
     * 
     */
    public long getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     */
    public void setId(long value) {
        this.id = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the sandboxCode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSandboxCode() {
        return sandboxCode;
    }

    /**
     * Sets the value of the sandboxCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSandboxCode(String value) {
        this.sandboxCode = value;
    }

    /**
     * Gets the value of the jobFile property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getJobFile() {
        return jobFile;
    }

    /**
     * Sets the value of the jobFile property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setJobFile(String value) {
        this.jobFile = value;
    }

    /**
     * Gets the value of the urlPath property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUrlPath() {
        return urlPath;
    }

    /**
     * Sets the value of the urlPath property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUrlPath(String value) {
        this.urlPath = value;
    }

    /**
     * Gets the value of the methods property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the methods property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMethods().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     * @return
     *     The value of the methods property.
     */
    public List<String> getMethods() {
        // The list is created on demand, so an absent methods element reads as an empty list, not
        // null.
        if (methods == null) {
            methods = new ArrayList<String>();
        }
        return this.methods;
    }

    /**
     * Gets the value of the enabled property.
     * 
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the value of the enabled property.
     * 
     */
    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    /**
     * Gets the value of the category property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCategory() {
        return category;
    }

    /**
     * Sets the value of the category property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCategory(String value) {
        this.category = value;
    }

    /**
     * Gets the value of the sslConfigurationName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSslConfigurationName() {
        return sslConfigurationName;
    }

    /**
     * Sets the value of the sslConfigurationName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSslConfigurationName(String value) {
        this.sslConfigurationName = value;
    }

}
