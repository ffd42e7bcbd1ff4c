package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="sessionToken" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="adapterHandle" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="connectionHandle" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="queryResultHandle" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="property" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="propertyValue" type="{http://www.w3.org/2001/XMLSchema}anyType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "sessionToken",
        "adapterHandle",
        "connectionHandle",
        "queryResultHandle",
        "property",
        "propertyValue"
})
@XmlRootElement(name = "SetQueryResultProperty")
public class SetQueryResultProperty {

    // Each element is marshalled in propOrder; the queryResultHandle comes after the
    // connectionHandle and before the property, matching the sequence in the schema.
    @XmlElement(required = true)
    protected String sessionToken;
    @XmlElement(required = true)
    protected String adapterHandle;
    @XmlElement(required = true)
    protected String connectionHandle;
    // Picks a query result within the connection given by connectionHandle; both handles are sent
    // with every request.
    @XmlElement(required = true)
    protected String queryResultHandle;
    // Stored as an enum but sent as xs:string; when reading XML, a value with no matching
    // QueryResultProperty constant cannot be bound.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected QueryResultProperty property;
    // anyType content; the Java type depends on what the unmarshaller makes of the XML, so callers
    // must not assume a particular class.
    @XmlElement(required = true)
    protected Object propertyValue;

    /**
     * Gets the value of the sessionToken property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * Sets the value of the sessionToken property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    /**
     * Gets the value of the adapterHandle property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getAdapterHandle() {
        return adapterHandle;
    }

    /**
     * Sets the value of the adapterHandle property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setAdapterHandle(String value) {
        this.adapterHandle = value;
    }

    /**
     * Gets the value of the connectionHandle property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getConnectionHandle() {
        return connectionHandle;
    }

    /**
     * Sets the value of the connectionHandle property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setConnectionHandle(String value) {
        this.connectionHandle = value;
    }

    /**
     * Gets the value of the queryResultHandle property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getQueryResultHandle() {
        return queryResultHandle;
    }

    /**
     * Sets the value of the queryResultHandle property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setQueryResultHandle(String value) {
        this.queryResultHandle = value;
    }

    /**
     * Gets the value of the property property.
     *
     * @return possible object is
     * {@link QueryResultProperty }
     */
    public QueryResultProperty getProperty() {
        return property;
    }

    /**
     * Sets the value of the property property.
     *
     * @param value allowed object is
     *              {@link QueryResultProperty }
     */
    public void setProperty(QueryResultProperty value) {
        this.property = value;
    }

    /**
     * Gets the value of the propertyValue property.
     *
     * @return possible object is
     * {@link Object }
     */
    public Object getPropertyValue() {
        return propertyValue;
    }

    /**
     * Sets the value of the propertyValue property.
     *
     * @param value allowed object is
     *              {@link Object }
     */
    public void setPropertyValue(Object value) {
        this.propertyValue = value;
    }

}
