/*
 * Stand-in for the ETL engine's WTargetReference: a data target of a wrangler job named by its
 * id only, as a job file stores it; the loaded definition is a WTarget.
 */
package org.jetel.wrangler.job.model.target;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class WTargetReference implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String id;

	public WTargetReference() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** Whether this is the loaded definition of the target rather than a bare reference. */
	public boolean isLoaded() {
		return false;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + id + "]";
	}
}
