package com.tordarel.server.dbschema;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Receives the progress reports of a database schema update ({@link DbSchemaUpdate}). By default
 * the reports go to the java.util.logging logger of the schema update; implementations may show
 * them elsewhere (e.g. in the initialization log of the GUI).
 */
public interface MessageDisplayer {

	/**
	 * A general message.
	 */
	default void log(String message) {
		// The default goes to java.util.logging at INFO under the logger name of DbSchemaUpdate,
		// not to log4j.
		Logger.getLogger(DbSchemaUpdate.class.getName()).info(message);
	}

	/**
	 * Reported once before patching: how many patches the server has and how many the database has
	 * recorded as applied.
	 */
	default void logReport(int collectedCount, int appliedCount) {
		log("Database schema patches available: " + collectedCount + ", recorded as applied in the database: " + appliedCount);
	}

	/**
	 * A patch is about to be applied.
	 *
	 * @param patch the patch file name
	 * @param note the description of the patch (its "--#Note:" line), may be null
	 */
	default void applyingPatch(String patch, String note) {
		// A null or empty note drops the suffix, e.g. "Applying database schema patch 001.sql: add
		// index".
		log("Applying database schema patch " + patch + (note == null || note.isEmpty() ? "" : ": " + note));
	}

	/**
	 * A patch has been applied and recorded.
	 */
	default void patchApplied(String message) {
		// Logs directly instead of through log(), so an implementation overriding only log() does
		// not receive these messages.
		Logger.getLogger(DbSchemaUpdate.class.getName()).log(Level.INFO, message);
	}
}
