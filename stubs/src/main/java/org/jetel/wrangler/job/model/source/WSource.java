/*
 * Stand-in for the ETL engine's WSource: the definition of a data source of wrangler jobs.
 */
package org.jetel.wrangler.job.model.source;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlTransient
public abstract class WSource extends WSourceReference {

	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String name;

	/** Most records read from the source, null for all; set for previews, not stored. */
	@XmlTransient
	private Integer recordLimit;

	protected WSource() {
	}

	protected WSource(String name) {
		this.name = name;
	}

	@Override
	public boolean isLoaded() {
		return true;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getRecordLimit() {
		return recordLimit;
	}

	public void setRecordLimit(Integer recordLimit) {
		this.recordLimit = recordLimit;
	}

	/**
	 * Hash of the parameters that decide which data the source reads (not its name or id); equal
	 * for sources reading the same data the same way.
	 */
	public abstract Integer parametersHash();
}
