// Stand-in for the ETL engine's file operations: parameters of the file operations.
package org.jetel.component.fileoperation;

import java.io.Serializable;
import java.util.Date;

public class SimpleParameters implements Serializable {

	private static final long serialVersionUID = 1L;

	public static class CopyParameters extends SimpleParameters {
		private static final long serialVersionUID = 1L;
		private boolean recursive;
		private boolean noOverwrite;
		private boolean update;
		private Boolean makeParents;

		public boolean isRecursive() {
			return recursive;
		}

		public CopyParameters setRecursive(boolean recursive) {
			this.recursive = recursive;
			return this;
		}

		public boolean isNoOverwrite() {
			return noOverwrite;
		}

		public CopyParameters setNoOverwrite(boolean noOverwrite) {
			this.noOverwrite = noOverwrite;
			return this;
		}

		public boolean isUpdate() {
			return update;
		}

		public CopyParameters setUpdate(boolean update) {
			this.update = update;
			return this;
		}

		public Boolean isMakeParents() {
			return makeParents;
		}

		public CopyParameters setMakeParents(Boolean makeParents) {
			this.makeParents = makeParents;
			return this;
		}
	}

	public static class MoveParameters extends SimpleParameters {
		private static final long serialVersionUID = 1L;
		private boolean noOverwrite;
		private boolean update;
		private Boolean makeParents;

		public boolean isNoOverwrite() {
			return noOverwrite;
		}

		public MoveParameters setNoOverwrite(boolean noOverwrite) {
			this.noOverwrite = noOverwrite;
			return this;
		}

		public boolean isUpdate() {
			return update;
		}

		public MoveParameters setUpdate(boolean update) {
			this.update = update;
			return this;
		}

		public Boolean isMakeParents() {
			return makeParents;
		}

		public MoveParameters setMakeParents(Boolean makeParents) {
			this.makeParents = makeParents;
			return this;
		}
	}

	public static class CreateParameters extends SimpleParameters {
		private static final long serialVersionUID = 1L;
		private Boolean directory;
		private Boolean makeParents;
		private Date lastModified;

		public Boolean isDirectory() {
			return directory;
		}

		public CreateParameters setDirectory(Boolean directory) {
			this.directory = directory;
			return this;
		}

		public Boolean isMakeParents() {
			return makeParents;
		}

		public CreateParameters setMakeParents(Boolean makeParents) {
			this.makeParents = makeParents;
			return this;
		}

		public Date getLastModified() {
			return lastModified;
		}

		public CreateParameters setLastModified(Date lastModified) {
			this.lastModified = lastModified;
			return this;
		}
	}

	public static class DeleteParameters extends SimpleParameters {
		private static final long serialVersionUID = 1L;
		private boolean recursive;

		public boolean isRecursive() {
			return recursive;
		}

		public DeleteParameters setRecursive(boolean recursive) {
			this.recursive = recursive;
			return this;
		}
	}

	public static class ListParameters extends SimpleParameters {
		private static final long serialVersionUID = 1L;
		private boolean recursive;

		public boolean isRecursive() {
			return recursive;
		}

		public ListParameters setRecursive(boolean recursive) {
			this.recursive = recursive;
			return this;
		}
	}

	public static class InfoParameters extends SimpleParameters {
		private static final long serialVersionUID = 1L;
	}

	public static class ResolveParameters extends SimpleParameters {
		private static final long serialVersionUID = 1L;
	}

	public static class ReadParameters extends SimpleParameters {
		private static final long serialVersionUID = 1L;
	}

	public static class WriteParameters extends SimpleParameters {
		private static final long serialVersionUID = 1L;
		private boolean append;

		public boolean isAppend() {
			return append;
		}

		public WriteParameters setAppend(boolean append) {
			this.append = append;
			return this;
		}
	}

	public static class FileParameters extends SimpleParameters {
		private static final long serialVersionUID = 1L;
	}
}
