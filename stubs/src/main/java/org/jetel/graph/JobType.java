// Stand-in for the ETL engine's job types and their file types: graph (.grf), jobflow (.jbf), subgraph (.sgrf), subjobflow,
// data service (.rjob) and wrangler job.
package org.jetel.graph;

import org.jetel.util.FileType;

public enum JobType {
	ETL_GRAPH("etlGraph", FileType.ETL_GRAPH),
	JOBFLOW("jobflow", FileType.JOBFLOW),
	SUBGRAPH("subgraph", FileType.SUBGRAPH),
	SUBJOBFLOW("subjobflow", FileType.SUBJOBFLOW),
	RESTJOB("restJob", FileType.RESTJOB),
	WRANGLER_JOB("wranglerJob", FileType.WRANGLER_JOB);

	/** The type of a job whose type is not given. */
	public static final JobType DEFAULT = ETL_GRAPH;

	private final String id;
	private final FileType fileType;

	JobType(String id, FileType fileType) {
		this.id = id;
		this.fileType = fileType;
	}

	/** The job type's id, e.g. "etlGraph". */
	@Override
	public String toString() {
		return id;
	}

	public String getId() {
		return id;
	}

	public FileType getFileType() {
		return fileType;
	}

	/** Subgraphs are graphs and subjobflows are jobflows. */
	public JobType getBaseType() {
		switch (this) {
		case SUBGRAPH:
			return ETL_GRAPH;
		case SUBJOBFLOW:
			return JOBFLOW;
		default:
			return this;
		}
	}

	public boolean isGraph() {
		return this == ETL_GRAPH || this == SUBGRAPH || this == RESTJOB;
	}

	public boolean isJobflow() {
		return this == JOBFLOW || this == SUBJOBFLOW;
	}

	public boolean isSubJob() {
		return this == SUBGRAPH || this == SUBJOBFLOW;
	}

	public boolean isWranglerJob() {
		return this == WRANGLER_JOB;
	}

	/** The job type given by the extension of a file name; DEFAULT for an unknown extension. */
	public static JobType fromFileName(String fileName) {
		if (fileName != null) {
			String lower = fileName.toLowerCase();
			for (JobType type : values()) {
				if (lower.endsWith("." + type.fileType.getExtension().toLowerCase())) {
					return type;
				}
			}
		}
		return DEFAULT;
	}

	public static JobType baseTypeFromFileName(String fileName) {
		return fromFileName(fileName).getBaseType();
	}

	/** Reads a job type by its id or its name; DEFAULT for null or empty text. */
	public static JobType fromString(String value) {
		if (value == null || value.trim().isEmpty()) {
			return DEFAULT;
		}
		for (JobType type : values()) {
			if (type.id.equalsIgnoreCase(value.trim()) || type.name().equalsIgnoreCase(value.trim())) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown job type: " + value);
	}
}
