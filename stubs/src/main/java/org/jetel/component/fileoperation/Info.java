// Stand-in for the ETL engine's file operations: information about a file or directory behind a URL.
package org.jetel.component.fileoperation;

import java.net.URI;
import java.util.Date;

public interface Info {

	enum Type {
		FILE, DIR, LINK, OTHER
	}

	String getName();

	URI getURI();

	boolean isDirectory();

	boolean isFile();

	Boolean isLink();

	Boolean isHidden();

	Boolean canRead();

	Boolean canWrite();

	Boolean canExecute();

	Type getType();

	Date getLastModified();

	Date getCreated();

	Date getLastAccessed();

	Long getSize();
}
