// Stand-in for the ETL engine's file operations: serialisable copy of a file's information.
package org.jetel.component.fileoperation;

import java.io.Serializable;
import java.net.URI;
import java.util.Date;

public class SimpleInfo implements Info, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final URI uri;
	private Type type = Type.FILE;
	private Boolean link;
	private Boolean hidden;
	private Boolean readable;
	private Boolean writable;
	private Boolean executable;
	private Date lastModified;
	private Date created;
	private Date lastAccessed;
	private Long size;

	public SimpleInfo(String name, URI uri) {
		this.name = name;
		this.uri = uri;
	}

	/** A copy of the given information. */
	public SimpleInfo(Info info) {
		this(info.getName(), info.getURI());
		this.type = info.getType() != null ? info.getType() : (info.isDirectory() ? Type.DIR : Type.FILE);
		this.link = info.isLink();
		this.hidden = info.isHidden();
		this.readable = info.canRead();
		this.writable = info.canWrite();
		this.executable = info.canExecute();
		this.lastModified = info.getLastModified();
		this.created = info.getCreated();
		this.lastAccessed = info.getLastAccessed();
		this.size = info.getSize();
	}

	public SimpleInfo setType(Type type) {
		this.type = type;
		return this;
	}

	public SimpleInfo setLink(Boolean link) {
		this.link = link;
		return this;
	}

	public SimpleInfo setHidden(Boolean hidden) {
		this.hidden = hidden;
		return this;
	}

	public SimpleInfo setCanRead(Boolean readable) {
		this.readable = readable;
		return this;
	}

	public SimpleInfo setCanWrite(Boolean writable) {
		this.writable = writable;
		return this;
	}

	public SimpleInfo setCanExecute(Boolean executable) {
		this.executable = executable;
		return this;
	}

	public SimpleInfo setLastModified(Date lastModified) {
		this.lastModified = lastModified;
		return this;
	}

	public SimpleInfo setCreated(Date created) {
		this.created = created;
		return this;
	}

	public SimpleInfo setLastAccessed(Date lastAccessed) {
		this.lastAccessed = lastAccessed;
		return this;
	}

	public SimpleInfo setSize(Long size) {
		this.size = size;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public URI getURI() {
		return uri;
	}

	@Override
	public boolean isDirectory() {
		return type == Type.DIR;
	}

	@Override
	public boolean isFile() {
		return type == Type.FILE;
	}

	@Override
	public Boolean isLink() {
		return link;
	}

	@Override
	public Boolean isHidden() {
		return hidden;
	}

	@Override
	public Boolean canRead() {
		return readable;
	}

	@Override
	public Boolean canWrite() {
		return writable;
	}

	@Override
	public Boolean canExecute() {
		return executable;
	}

	@Override
	public Type getType() {
		return type;
	}

	@Override
	public Date getLastModified() {
		return lastModified;
	}

	@Override
	public Date getCreated() {
		return created;
	}

	@Override
	public Date getLastAccessed() {
		return lastAccessed;
	}

	@Override
	public Long getSize() {
		return size;
	}

	@Override
	public String toString() {
		return String.valueOf(uri);
	}
}
