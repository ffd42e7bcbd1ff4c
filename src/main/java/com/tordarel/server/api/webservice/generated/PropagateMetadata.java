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
 *         <element name="sandboxCode" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="graphPath" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="graphFileContent" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
    "sandboxCode",
    "graphPath",
    "graphFileContent"
})
@XmlRootElement(name = "PropagateMetadata")
public class PropagateMetadata {

    // Unlike in StartCheckConfigOperation, graphFileContent is required here.
    @XmlElement(required = true)
    protected String sessionToken;
    @XmlElement(required = true)
    protected String sandboxCode;
    @XmlElement(required = true)
    protected String graphPath;
    // Holds the whole graph file as one string; this class puts no limit on its size.
    @XmlElement(required = true)
    protected String graphFileContent;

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
     * Gets the value of the graphPath property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGraphPath() {
        return graphPath;
    }

    /**
     * Sets the value of the graphPath property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGraphPath(String value) {
        this.graphPath = value;
    }

    /**
     * Gets the value of the graphFileContent property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGraphFileContent() {
        return graphFileContent;
    }

    /**
     * Sets the value of the graphFileContent property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGraphFileContent(String value) {
        this.graphFileContent = value;
    }

}
