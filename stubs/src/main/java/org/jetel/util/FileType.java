/*
 * Stand-in for the ETL engine's FileType: the kinds of job and definition files, each with the
 * file extension (without the dot) its files carry.
 */
package org.jetel.util;

public enum FileType {

	ETL_GRAPH("grf"),
	JOBFLOW("jbf"),
	SUBGRAPH("sgrf"),
	SUBJOBFLOW("sjbf"),
	RESTJOB("rjob"),
	METADATA("fmt"),
	WRANGLER_JOB("wjob"),
	WRANGLER_SOURCE("wsrc"),
	WRANGLER_TARGET("wtgt");

	public final String extension;

	FileType(String extension) {
		this.extension = extension;
	}

	public String getExtension() {
		return extension;
	}
}
