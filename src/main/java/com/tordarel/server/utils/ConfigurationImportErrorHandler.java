/*
 * Turns the outcome of a configuration import into a CloverServerException, or returns quietly
 * when nothing failed. throwExceptionOnFailure decides failure from the error messages it is given
 * and from the record's import and post-import results, then builds one multi-line text for the
 * exception. Each message becomes text through resolveMessage, which uses the TextMessageResolver
 * passed to the constructor.
 */
package com.tordarel.server.utils;

import com.tordarel.server.facade.api.TextMessageResolver;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.persistent.jaxb.ConfigurationImportRecord;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Utility class for throwing {@linkplain CloverServerException} on import failure.
 *
 */
public class ConfigurationImportErrorHandler {

	private static final String INDENT = "  ";
	private static final String DOUBLE_INDENT = INDENT + INDENT;

	private TextMessageResolver messageResolver;

	public ConfigurationImportErrorHandler(TextMessageResolver messageResolver) {
		this.messageResolver = messageResolver;
	}

	/**
	 * Throws appropriate exception if the given import failed.
	 *
	 * @param importName - name of the import shown in the exception message
	 * @param importRecord
	 * @param configurationImportMessages - messages describing errors if {@code importRecord} does not contain info about them
	 * @throws CloverServerException
	 */
	public void throwExceptionOnFailure(String importName, ConfigurationImportRecord importRecord, List<Message> configurationImportMessages) throws CloverServerException {
		// Only error-type messages count, so warnings in this list neither cause a failure nor
		// appear in the text.
		List<Message> configurationErrMessages = configurationImportMessages.stream().filter(m -> m.getType() == Response.MessageType.error).collect(Collectors.toList());
		// With no error messages and both results ok, the method returns without building
		// anything.
		if (!configurationErrMessages.isEmpty() || !importRecord.getImportResult().isOk() || !importRecord.getPostImportResult().isOk()) {
			StringBuilder message = new StringBuilder();
			message.append("Configuration import from ").append(importName).append(" failed");
			// Example text for an import named a.xml: the header "Configuration import from a.xml
			// failed", then "  s1: cause" for the record's failure and its entity, then the
			// passed-in errors at two spaces, then entity errors such as "    user1: text" at four
			// spaces, each on a new line from System.lineSeparator.
			Throwable failure = importRecord.getFailure();
			if (failure != null) {
				message.append(System.lineSeparator()).append(INDENT);
				Serializable item = importRecord.getFailureEntity();
				if (item != null) {
					message.append(item).append(": ");
				}

				message.append(ExceptionUtils.getMessage(failure));
			}
			for (Message configurationErrMessage : configurationErrMessages) {
				message.append(System.lineSeparator()).append(INDENT).append(resolveMessage(configurationErrMessage));
			}
			for (ConfigurationImportRecord.EntityMessage entityMessage :  importRecord.getImportMessages()) {
				appendEntityErrors(message, entityMessage);
			}
			for (ConfigurationImportRecord.EntityMessage entityMessage :  importRecord.getPostImportMessages()) {
				appendEntityErrors(message, entityMessage);
			}

			throw new CloverServerException(message.toString());
		}
	}

	private String resolveMessage(Message m) {
		// Resolves the key, parameters and raw text in the JVM default locale. When the message
		// carries an exception, org.jetel.util.ExceptionUtils merges that exception's text in.
		String message = messageResolver.getMessage(m.getMessageKey(), m.getParams(), m.getMessageText(), Locale.getDefault());
		Throwable exception = m.getException();
		if (exception != null) {
			message = org.jetel.util.ExceptionUtils.getMessage(message, exception);
		}
		return message;
	}

	private void appendEntityErrors(StringBuilder builder, ConfigurationImportRecord.EntityMessage entityMessage) {
		Serializable item = entityMessage.getItem();
		for (Message message : entityMessage.getMessages()) {
			// Non-error entity messages are skipped, and the "item: " prefix is left out when the
			// entity is null.
			if (message.getType() == Response.MessageType.error) {
				builder.append(System.lineSeparator()).append(DOUBLE_INDENT);
				if (item != null) {
					builder.append(item).append(": ");
				}
				builder.append(resolveMessage(message));
			}
		}
	}
}
