package com.tordarel.server.config;

import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * Status of one configuration category: a type, which starts as UNKNOWN, and its messages.
 */
public class Status {
	
	/**
	 * Types of configuration status. Sorted by relative severity.
	 */
	public static enum StatusType {
		ERROR(5),
		WARNING(4),
		NOT_CONFIGURED(3),
		OK(2),
		UNKNOWN(1);
		
		private final int severity;

		StatusType(int severity) {
			this.severity = severity;
		}
		
		/**
		 * @return number in range 1 - 5. Higher number represents higher severity
		 */
		public int getSeverity() {
			return severity;
		}
	}
	
	private StatusType statusType = StatusType.UNKNOWN;
	private List<Message> messages;
	
	
	/**
	 * Analyzes list of messages and returns the most severe type.
	 * 
	 * @param messages messages to analyze, may be null
	 * @return UNKNOWN for null, OK for an empty list, otherwise the type matching the most severe message
	 */
	public static StatusType suggestStatusType(List<Message> messages) {
		if (messages == null)
			return StatusType.UNKNOWN;
		if (messages.isEmpty()) {
			return StatusType.OK;
		} else {
			Response.MessageType maxMessageType = null;
			for (Message message : messages) {
				// Severity is taken from the declaration order of Response.MessageType: a higher
				// ordinal counts as more severe. Reordering that enum changes the result.
				if (maxMessageType == null)
					maxMessageType = message.getType();
				else if (message.getType().ordinal() > maxMessageType.ordinal())
					maxMessageType = message.getType();
			}

			// Only error and warn map to a non-OK status. Every other message type gives OK.
			switch (maxMessageType) {
			case error:
				return StatusType.ERROR;
			case warn:
				return StatusType.WARNING;
			case info:
			default:
				return StatusType.OK;
			}
		}
	}

	public StatusType getStatusType() {
		return statusType;
	}

	public void setStatusType(StatusType statusType) {
		this.statusType = statusType;
	}

	public List<Message> getMessages() {
		// Created lazily so callers can always add messages. setMessages(null) resets the list to
		// a fresh empty one on the next call.
		if (messages == null)
			messages = new ArrayList<>();
		return messages;
	}

	public void setMessages(List<Message> messages) {
		this.messages = messages;
	}
}
