/*
 * Stand-in for the ETL engine's WFileSource: a data source read from a file.
 */
package org.jetel.wrangler.job.model.source;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlTransient
public abstract class WFileSource extends WSource {

	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String filePath;

	protected WFileSource() {
	}

	protected WFileSource(String name, String filePath) {
		super(name);
		this.filePath = filePath;
	}

	/** The file path as written, relative to the sandbox or a URL, parameters unresolved. */
	public String getRawFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
