/*
 * Stand-in for the shared commons library's ProjectDirs: the standard directories of a project
 * (sandbox), each with the workspace parameter that points at it. Values are relative to the
 * project root.
 */
package com.tordarel.commons.project;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ProjectDirs {

	public static final class ProjectDir {
		private final String propertyName;
		private final String defaultValue;
		private final String description;

		public ProjectDir(String propertyName, String defaultValue, String description) {
			this.propertyName = propertyName;
			this.defaultValue = defaultValue;
			this.description = description;
		}

		/** Name of the workspace parameter holding the directory. */
		public String getPropertyName() {
			return propertyName;
		}

		/** Directory relative to the project root. */
		public String getValue() {
			return defaultValue;
		}

		public String getDefaultValue() {
			return defaultValue;
		}

		public String getDescription() {
			return description;
		}

		@Override
		public String toString() {
			return propertyName + "=" + defaultValue;
		}
	}

	public static final ProjectDir PROJECT_DIR = new ProjectDir("PROJECT", "", "Project root directory");
	public static final ProjectDir CONN_DIR = new ProjectDir("CONN_DIR", "conn", "Connections directory");
	public static final ProjectDir DATAIN_DIR = new ProjectDir("DATAIN_DIR", "data-in", "Input data directory");
	public static final ProjectDir DATAOUT_DIR = new ProjectDir("DATAOUT_DIR", "data-out", "Output data directory");
	public static final ProjectDir DATATMP_DIR = new ProjectDir("DATATMP_DIR", "data-tmp", "Temporary data directory");
	public static final ProjectDir GRAPH_DIR = new ProjectDir("GRAPH_DIR", "graph", "Graphs directory");
	public static final ProjectDir SUBGRAPH_DIR = new ProjectDir("SUBGRAPH_DIR", "graph/subgraph", "Subgraphs directory");
	public static final ProjectDir JOBFLOW_DIR = new ProjectDir("JOBFLOW_DIR", "jobflow", "Jobflows directory");
	public static final ProjectDir LIB_DIR = new ProjectDir("LIB_DIR", "lib", "Libraries directory");
	public static final ProjectDir LOOKUP_DIR = new ProjectDir("LOOKUP_DIR", "lookup", "Lookup tables directory");
	public static final ProjectDir META_DIR = new ProjectDir("META_DIR", "meta", "Metadata directory");
	public static final ProjectDir PROFILE_DIR = new ProjectDir("PROFILE_DIR", "profile", "Profiler jobs directory");
	public static final ProjectDir SEQ_DIR = new ProjectDir("SEQ_DIR", "seq", "Sequences directory");
	public static final ProjectDir TRANS_DIR = new ProjectDir("TRANS_DIR", "trans", "Transformations directory");
	public static final ProjectDir DATA_SERVICE_DIR = new ProjectDir("DATA_SERVICE_DIR", "data-service", "Data service jobs directory");
	public static final ProjectDir SOURCE_DIR = new ProjectDir("SOURCE_DIR", "sources", "Data sources directory");
	public static final ProjectDir TARGET_DIR = new ProjectDir("TARGET_DIR", "targets", "Data targets directory");
	public static final ProjectDir JOB_DIR = new ProjectDir("JOB_DIR", "jobs", "Jobs directory");

	private static final List<ProjectDir> PROJECT_DIRS = Collections.unmodifiableList(Arrays.asList(PROJECT_DIR,
			CONN_DIR, DATAIN_DIR, DATAOUT_DIR, DATATMP_DIR, GRAPH_DIR, SUBGRAPH_DIR, JOBFLOW_DIR, LIB_DIR,
			LOOKUP_DIR, META_DIR, PROFILE_DIR, SEQ_DIR, TRANS_DIR, DATA_SERVICE_DIR));

	private static final List<ProjectDir> WORKSPACE_DIRS = Collections.unmodifiableList(Arrays.asList(PROJECT_DIR,
			DATAIN_DIR, DATAOUT_DIR, SOURCE_DIR, TARGET_DIR, JOB_DIR));

	private ProjectDirs() {
	}

	/** Directories of a classic project; the first item is the project root itself. */
	public static List<ProjectDir> getProjectDirs() {
		return PROJECT_DIRS;
	}

	/** Directories of a workspace; the first item is the root itself. */
	public static List<ProjectDir> getWorkspaceDirs() {
		return WORKSPACE_DIRS;
	}
}
