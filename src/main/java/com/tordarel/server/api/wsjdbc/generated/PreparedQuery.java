package com.tordarel.server.api.wsjdbc.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Describes a prepared query: its handle plus optional result and parameter metadata.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PreparedQuery", propOrder = { "handle", "resultMetadata", "parametersMetadata" })
public class PreparedQuery {

	@XmlElement(required = true)
	protected String handle;
	// Optional in the schema, so it may be null after unmarshalling.
	protected QueryResultMetadata resultMetadata;
	protected List<ParameterMetadata> parametersMetadata;

	/**
	 * Gets the value of the handle property.
	 */
	public String getHandle() {
		return handle;
	}

	/**
	 * Sets the value of the handle property.
	 */
	public void setHandle(String value) {
		this.handle = value;
	}

	/**
	 * Gets the value of the resultMetadata property.
	 */
	public QueryResultMetadata getResultMetadata() {
		return resultMetadata;
	}

	/**
	 * Sets the value of the resultMetadata property.
	 */
	public void setResultMetadata(QueryResultMetadata value) {
		this.resultMetadata = value;
	}

	/**
	 * Gets the value of the parametersMetadata property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the
	 * parametersMetadata property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getParametersMetadata().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link ParameterMetadata }
	 * 
	 * 
	 */
	public List<ParameterMetadata> getParametersMetadata() {
		// Lazily creates the list so callers never get null; an absent element therefore reads as
		// an empty list, and the returned list is live.
		if (parametersMetadata == null) {
			parametersMetadata = new ArrayList<ParameterMetadata>();
		}
		return this.parametersMetadata;
	}

}
