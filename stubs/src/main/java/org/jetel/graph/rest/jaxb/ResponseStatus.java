// Stand-in for the ETL engine's HTTP status a data service answers with in a given case.
package org.jetel.graph.rest.jaxb;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class ResponseStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "statusCode")
	private Integer statusCode;
	@XmlAttribute(name = "reasonPhrase")
	private String reasonPhrase;

	public ResponseStatus() {
	}

	public ResponseStatus(int statusCode, String reasonPhrase) {
		this.statusCode = statusCode;
		this.reasonPhrase = reasonPhrase;
	}

	public Integer getStatusCode() {
		return statusCode;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ResponseStatus && Objects.equals(statusCode, ((ResponseStatus) o).statusCode)
				&& Objects.equals(reasonPhrase, ((ResponseStatus) o).reasonPhrase);
	}

	@Override
	public int hashCode() {
		return Objects.hash(statusCode, reasonPhrase);
	}
}
