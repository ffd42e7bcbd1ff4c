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
 *         <element name="sourceSandboxCode" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="sourcePath" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="targetSandboxCode" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="targetPath" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
    "sourceSandboxCode",
    "sourcePath",
    "targetSandboxCode",
    "targetPath"
})
@XmlRootElement(name = "MoveFile")
public class MoveFile {

    // Source and target are given as separate sandbox codes and paths, so a move may cross
    // sandboxes.
    @XmlElement(required = true)
    protected String sessionToken;
    @XmlElement(required = true)
    protected String sourceSandboxCode;
    @XmlElement(required = true)
    protected String sourcePath;
    @XmlElement(required = true)
    protected String targetSandboxCode;
    // This class keeps no link between the source and target fields and does not compare them.
    @XmlElement(required = true)
    protected String targetPath;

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
     * Gets the value of the sourceSandboxCode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSourceSandboxCode() {
        return sourceSandboxCode;
    }

    /**
     * Sets the value of the sourceSandboxCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSourceSandboxCode(String value) {
        this.sourceSandboxCode = value;
    }

    /**
     * Gets the value of the sourcePath property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSourcePath() {
        return sourcePath;
    }

    /**
     * Sets the value of the sourcePath property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSourcePath(String value) {
        this.sourcePath = value;
    }

    /**
     * Gets the value of the targetSandboxCode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTargetSandboxCode() {
        return targetSandboxCode;
    }

    /**
     * Sets the value of the targetSandboxCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTargetSandboxCode(String value) {
        this.targetSandboxCode = value;
    }

    /**
     * Gets the value of the targetPath property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTargetPath() {
        return targetPath;
    }

    /**
     * Sets the value of the targetPath property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTargetPath(String value) {
        this.targetPath = value;
    }

}
