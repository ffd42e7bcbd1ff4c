// Stand-in for the ETL engine's file operations: a copy or move whose source and target are the same file.
package org.jetel.component.fileoperation;

import java.io.IOException;
import java.net.URI;

public class SameFileException extends IOException {

	private static final long serialVersionUID = 1L;

	public SameFileException(URI source, URI target) {
		super(FileOperationMessages.formatMessage("IOperationHandler.same_file", source, target));
	}
}
