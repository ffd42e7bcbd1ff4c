/*
 * Stand-in for the ETL engine's WFileTarget: a data target written to a file, with the metadata
 * file describing it beside it.
 */
package org.jetel.wrangler.job.model.target;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.io.FilenameUtils;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlTransient
public abstract class WFileTarget extends WTarget {

	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String outputFilePath;
	@XmlAttribute
	private Boolean append;

	protected WFileTarget() {
	}

	protected WFileTarget(String name, String outputFilePath, Boolean append) {
		super(name);
		this.outputFilePath = outputFilePath;
		this.append = append;
	}

	/** The output file path as written, parameters unresolved. */
	public String getRawOutputFilePath() {
		return outputFilePath;
	}

	public void setOutputFilePath(String outputFilePath) {
		this.outputFilePath = outputFilePath;
	}

	public Boolean isAppend() {
		return append;
	}

	/** The metadata file beside the output file: the output's path with the extension ".fmt". */
	public String getRawMetadataFilePath() {
		return outputFilePath == null ? null : FilenameUtils.removeExtension(outputFilePath) + ".fmt";
	}

	/** Rejected records go beside the output file: "<output without extension>_rejects.csv". */
	@Override
	public String getRawRejectsFilePath() {
		return outputFilePath == null ? super.getRawRejectsFilePath() : FilenameUtils.removeExtension(outputFilePath) + REJECTS_SUFFIX;
	}

	/** The kind of file written, as shown to users ("CSV", "Excel"). */
	public abstract String getFileTypeLabel();
}
