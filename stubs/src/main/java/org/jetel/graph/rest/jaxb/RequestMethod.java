// Stand-in for the ETL engine's HTTP method a data service endpoint accepts (<RequestMethod name="GET"/>).
package org.jetel.graph.rest.jaxb;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class RequestMethod implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "name")
	private String name;

	public RequestMethod() {
	}

	public RequestMethod(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RequestMethod && Objects.equals(name, ((RequestMethod) o).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}
}
