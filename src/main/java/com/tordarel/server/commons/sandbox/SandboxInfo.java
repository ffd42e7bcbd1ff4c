/*
 * Wraps a local file Info so that it reports a sandbox URI and sandbox-limited permissions. Most
 * calls pass straight to the wrapped Info. getURI instead joins the entry name to the parent
 * directory URI given at construction, and the can* checks consult the sandbox settings first.
 */
package com.tordarel.server.commons.sandbox;

import java.net.URI;
import java.util.Date;

import org.jetel.component.fileoperation.Info;
import org.jetel.component.fileoperation.Info.Type;
import org.jetel.component.fileoperation.URIUtils;

/**
 * Sandbox Info represents a file in sandbox
 */
class SandboxInfo implements Info {

	private final Info info;
	private final URI parentDir;
	private final SandboxContext context;

	public SandboxInfo(Info info, URI parentDir, SandboxContext context) {
		this.info = info;
		this.parentDir = parentDir;
		this.context = context;
	}

	@Override
	public URI getURI() {
		String name = getName();
		// A directory name gets a trailing slash, so the child URI of a directory ends in a slash.
		if (isDirectory()) {
			name = name + "/";
		}
		return URIUtils.getChildURI(parentDir, name);
	}

	public URI getParentDir() {
		return parentDir;
	}

	@Override
	public String getName() {
		return info.getName();
	}

	@Override
	public boolean isDirectory() {
		return info.isDirectory();
	}

	@Override
	public boolean isFile() {
		return info.isFile();
	}

	@Override
	public Boolean isLink() {
		return info.isLink();
	}

	@Override
	public Boolean isHidden() {
		return info.isHidden();
	}

	@Override
	public Boolean canRead() {
		// A false setting wins; the file's own answer is used only when the sandbox allows
		// reading. The same rule holds for writing and executing below.
		if (!context.getConfig().canRead) {
			return false;
		}
		return info.canRead();
	}

	@Override
	public Boolean canWrite() {
		if (!context.getConfig().canWrite) {
			return false;
		}
		return info.canWrite();
	}

	@Override
	public Boolean canExecute() {
		if (!context.getConfig().canExecute) {
			return false;
		}
		return info.canExecute();
	}

	@Override
	public Type getType() {
		return info.getType();
	}

	@Override
	public Date getLastModified() {
		return info.getLastModified();
	}

	@Override
	public Date getCreated() {
		return info.getCreated();
	}

	@Override
	public Date getLastAccessed() {
		return info.getLastAccessed();
	}

	@Override
	public Long getSize() {
		return info.getSize();
	}

	@Override
	public String toString() {
		return getURI().toString();
	}

}
