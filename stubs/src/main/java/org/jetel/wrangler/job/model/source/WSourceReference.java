/*
 * Stand-in for the ETL engine's WSourceReference: a data source of a wrangler job named by its
 * id only, as a job file stores it; the loaded definition is a WSource.
 */
package org.jetel.wrangler.job.model.source;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class WSourceReference implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String id;

	public WSourceReference() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** Whether this is the loaded definition of the source rather than a bare reference. */
	public boolean isLoaded() {
		return false;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + id + "]";
	}
}
