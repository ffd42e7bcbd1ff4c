/*
 * Carries one user-facing message of type info, warn or error. The message is identified either by
 * a bundle key or by literal text, and can also hold ordered parameters, a detail string,
 * exception data, a node id and a dismissible id. The static factories build each instance through
 * private constructors and then pass it once to a single static decorator, which is shared by
 * every factory call in the class. The exception object is transient and travels through custom
 * writeObject/readObject, while its message and stack trace are also kept as plain strings. equals
 * and hashCode compare the message content and ignore the live exception, the escape flag and the
 * detail.
 */
package com.tordarel.server.worker.commons.facade.api;

import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetel.exception.SerializableException;
import org.jetel.util.ExceptionUtils;

public final class Message implements Serializable, Cloneable {
	private static final long serialVersionUID = 2857243468464355074L;

	public static class JsonMessage {

		private String type;
		private String message;
		private String detail;

		/**
		 * @return the type
		 */
		public String getType() {
			return type;
		}

		/**
		 * @param type the type to set
		 */
		@JsonSetter("type")
		public void setType(String type) {
			this.type = type;
		}

		/**
		 * @return the message
		 */
		public String getMessage() {
			return message;
		}

		/**
		 * @param message the message to set
		 */
		@JsonSetter("message")
		public void setMessage(String message) {
			this.message = message;
		}

		/**
		 * @return the detail
		 */
		public String getDetail() {
			return detail;
		}

		/**
		 * @param detail the detail to set
		 */
		@JsonSetter("detail")
		public void setDetail(String detail) {
			this.detail = detail;
		}

	}

	/**
	 * Value pair of message id and module id. Its null-tolerant equals and hashCode let it act as
	 * a map or set key, and it takes part in Message equality.
	 */
	public static final class DismissibleId implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String messageId;
		private final String moduleId;

		public DismissibleId(final String messageId, final String moduleId) {
			this.messageId = messageId;
			this.moduleId = moduleId;
		}

		public String getMessageId() {
			return messageId;
		}

		public String getModuleId() {
			return moduleId;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// With both ids null this yields 31*(31*1+0)+0 = 961, the same result as any other
			// all-null pair.
			result = prime * result + ((this.messageId == null) ? 0 : this.messageId.hashCode());
			result = prime * result + ((this.moduleId == null) ? 0 : this.moduleId.hashCode());
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (this.getClass() != obj.getClass()) {
				return false;
			}
			final DismissibleId other = (DismissibleId) obj;
			if (this.messageId == null) {
				if (other.messageId != null) {
					return false;
				}
			} else if (!this.messageId.equals(other.messageId)) {
				return false;
			}
			if (this.moduleId == null) {
				if (other.moduleId != null) {
					return false;
				}
			} else if (!this.moduleId.equals(other.moduleId)) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Creates message with key
	 * @param type
	 * @param messageKey
	 * @return
	 */
	public static Message createKeyMsg(Response.MessageType type, String messageKey) {
		// The text stays null, so toString and readers fall back to the key. The decorator runs
		// only after every field is set.
		Message msg = new Message(type, messageKey, null);
		decorate(msg);
		return msg;
	}

	public static Message createKeyMsg(MessageType type, String messageKey, Throwable e) {
		// The exception strings are captured here, at creation, so they survive serialization as
		// plain text even if the live exception object does not.
		Message msg = new Message(type, messageKey, null, e);
		decorate(msg);
		return msg;
	}

	/**
	 * Creates message with text
	 * @param type
	 * @param messageText
	 * @return
	 */
	public static Message createTextMsg(Response.MessageType type, String messageText) {
		Message msg = new Message(type, null, messageText);
		decorate(msg);
		return msg;
	}

	public static Message createTextMsg(MessageType type, String messageText, Throwable e) {
		Message msg = new Message(type, null, messageText, e);
		decorate(msg);
		return msg;
	}

	public static Message createTextMsg(JsonMessage msg) {
		// The type string must exactly match a MessageType constant name such as "warn". Any other
		// value makes valueOf throw IllegalArgumentException, and null makes it throw
		// NullPointerException.
		Message result = new Message(MessageType.valueOf(msg.getType()), null, msg.getMessage(), msg.getDetail());
		decorate(result);
		return result;
	}

	/**
	 * Creates message with text and data
	 * @param type
	 * @param messageText
	 * @param detail
	 * @return
	 */
	public static Message createTextMsg(MessageType type, String messageText, String detail) {
		Message msg = new Message(type, null, messageText, detail);
		decorate(msg);
		return msg;
	}

	/**
	 * There is one decorator for the whole class, and null means messages are returned unchanged.
	 * Replacing it affects only messages created afterwards.
	 */
	private static MessageDecorator decorator;

	private static void decorate(Message msg) {
		if (decorator != null) {
			decorator.decorate(msg);
		}
	}

	/**
	 * Sets message decorator. Decorator can modify message before it is finally returned.
	 * @param decorator
	 */
	public static void setDecorator(MessageDecorator decorator) {
		Message.decorator = decorator;
	}

	/**
	 * The constructors overwrite this default with the argument they receive, even when it is
	 * null. A null type then shows as "Msg#null:" in toString, while equals and hashCode still
	 * handle it.
	 */
	private MessageType type = MessageType.info; /* message type */
	private String messageKey; /* message key from message bundle */
	private String messageText; /* full message text */
	/**
	 * Skipped by default serialization; writeObject and readObject carry it separately.
	 */
	private transient Throwable e;
	private List<Serializable> params; /* message parameters */

	private String exceptionMessage; /* message of exception or null*/
	private String exceptionStackTrace; /* stack trace of exception or null */


	/**
	 * Not part of equals or hashCode, so two messages that differ only in escaping are equal.
	 */
	private boolean escape = true; /* if the message should be escaped before display (default). Message is not escaped if message.setEscape(false)*/
	private DismissibleId dismissibleId;
	private String detail;

	private String nodeId;

	/* private constructors */
	/**
	 * Creates message
	 * @param type
	 * @param messageKey
	 * @param messageText
	 */
	private Message(Response.MessageType type, String messageKey, String messageText, Throwable e){
		this(type, messageKey, messageText);
		// With a null exception, exceptionMessage and exceptionStackTrace stay null.
		if (e != null) {
			this.e = e;
			this.exceptionMessage = ExceptionUtils.getMessage(null, e);
			this.exceptionStackTrace = ExceptionUtils.stackTraceToString(e);
		}
	}
	private Message(Response.MessageType type, String messageKey, String messageText, String detail){
		this(type, messageKey, messageText);
		this.detail = detail;
	}
	private Message(Response.MessageType type, String messageKey, String messageText){
		this.type = type;
		this.messageKey = messageKey;
		this.messageText = messageText;
	}

	/**
	 * Message parameter.
	 * Message parameters can used for message bundle placeholders.
	 * @param param
	 * @return
	 */
	public Message addParam(Serializable param){
		// The list is created lazily, so a message that never got a parameter keeps params null.
		// getParams returns null in that case and toString omits the parameter part.
		if (params == null)
			params = new ArrayList<Serializable>();
		params.add(param);
		return this;
	}

	public Response.MessageType getType() {
		return type;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public String getMessageText() {
		return messageText;
	}

	public Throwable getException() {
		return e;
	}

	/**
	 * Returns a new array each call, so changes to the array do not reach the message.
	 */
	public Serializable[] getParams() {
		if (params == null)
			return null;
		else
			return params.toArray(new Serializable[params.size()]);
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public String getExceptionStackTrace() {
		return exceptionStackTrace;
	}

	public String getDetail() {
		return detail;
	}

	public String toString() {
		StringBuilder buf = new StringBuilder();
		// A type of warn, key "k" and parameters 1 and 2 give "Msg#warn:k [1, 2]". When both key
		// and text are null, the word null is printed.
		buf.append("Msg#" + type + ":");
		if (messageKey != null)
			buf.append(messageKey);
		else
			buf.append(messageText);
		if (params != null)
			buf.append(" " + params);
		return buf.toString();
	}

	public Message addParams(Serializable ...params) {
		// A null varargs array is ignored, but null elements inside it are added as null
		// parameters. An empty call does not create the list.
		if (params != null) {
			for (Serializable p : params) {
				addParam(p);
			}
		}
		return this;
	}

	public void setExceptionMessage(String exceptionMessage) {
		this.exceptionMessage = exceptionMessage;
	}

	public void setExceptionStackTrace(String exceptionStackTrace) {
		this.exceptionStackTrace = exceptionStackTrace;
	}

	public void setType(Response.MessageType type) {
		if (type != null) {
			this.type = type;
		}
	}

	public final boolean isEscape() {
		return escape;
	}

	public final void setEscape(boolean escape) {
		this.escape = escape;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public DismissibleId getDismissibleId() {
		return dismissibleId;
	}

	public Message setDismissibleId(final DismissibleId dismissibleId) {
		this.dismissibleId = dismissibleId;
		return this;
	}

	/**
	 * Default fields are written first and then the wrapped exception. readObject must read them
	 * in this same order.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.defaultWriteObject();
		stream.writeObject(((e == null) ? null : SerializableException.wrap(e)));
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		// After a round trip, getException returns the SerializableException wrapper, not the
		// original exception class.
		e = (SerializableException) stream.readObject();
	}

	/**
	 * Uses exactly the fields that equals compares, so equal messages hash alike, as HashSet in
	 * Response.getUniqueMessages needs.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((exceptionMessage == null) ? 0 : exceptionMessage.hashCode());
		result = prime * result + ((exceptionStackTrace == null) ? 0 : exceptionStackTrace.hashCode());
		result = prime * result + ((messageKey == null) ? 0 : messageKey.hashCode());
		result = prime * result + ((messageText == null) ? 0 : messageText.hashCode());
		result = prime * result + ((params == null) ? 0 : params.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + (nodeId == null ? 0 : nodeId.hashCode());
		result = prime * result + (dismissibleId == null ? 0 : dismissibleId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Message other = (Message) obj;
		// Enum constants are singletons, so identity comparison is enough here and also covers a
		// null type.
		if (type != other.type) {
			return false;
		}
		if (!Objects.equals(exceptionMessage, other.exceptionMessage)) {
			return false;
		}
		if (!Objects.equals(exceptionStackTrace, other.exceptionStackTrace)) {
			return false;
		}
		if (!Objects.equals(messageKey, other.messageKey)) {
			return false;
		}
		if (!Objects.equals(messageText, other.messageText)) {
			return false;
		}
		if (!Objects.equals(params, other.params)) {
			return false;
		}
		if (!Objects.equals(nodeId, other.nodeId)) {
			return false;
		}
		if (!Objects.equals(dismissibleId, other.dismissibleId)) {
			return false;	
		}
		return true;
	}
	

}
