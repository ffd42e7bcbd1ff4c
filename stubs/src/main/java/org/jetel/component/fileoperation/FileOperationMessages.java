// Stand-in for the ETL engine's file operations: messages of file operations, by key.
package org.jetel.component.fileoperation;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public final class FileOperationMessages {

	private static final Map<String, String> MESSAGES = new HashMap<>();

	static {
		MESSAGES.put("IOperationHandler.interrupted", "Interrupted");
		MESSAGES.put("IOperationHandler.file_not_found", "File not found: {0}");
		MESSAGES.put("IOperationHandler.not_a_directory", "Not a directory: {0}");
		MESSAGES.put("IOperationHandler.not_empty", "Directory not empty: {0}");
		MESSAGES.put("IOperationHandler.create_failed", "Failed to create {0}");
		MESSAGES.put("IOperationHandler.delete_failed", "Failed to delete {0}");
		MESSAGES.put("IOperationHandler.cannot_copy_directory", "Cannot copy directory {0} without the recursive flag");
		MESSAGES.put("IOperationHandler.cannot_remove_directory", "Cannot remove directory {0} without the recursive flag");
		MESSAGES.put("IOperationHandler.cannot_overwrite_not_a_directory", "Cannot overwrite {1} with directory {0}: the target is not a directory");
		MESSAGES.put("IOperationHandler.same_file", "Source and target are the same file: {0}, {1}");
		MESSAGES.put("IOperationHandler.no_handler", "No handler can perform {0}");
		MESSAGES.put("IOperationHandler.no_local_file", "{0} is not a local file");
		MESSAGES.put("MSG_ITEM_IS_NOT_SANDBOX_SUBELEMENT", "Item {0} is not inside the sandbox");
	}

	private FileOperationMessages() {
	}

	/** The message of a key; the key itself when the message is not known. */
	public static String getString(String key) {
		String message = MESSAGES.get(key);
		return message == null ? key : message;
	}

	public static String formatMessage(String key, Object... arguments) {
		return MessageFormat.format(getString(key), arguments);
	}
}
