/*
 * Wraps a result bean together with a list of Messages. The overall outcome is derived from those
 * messages: it is error when any message has error type and ok otherwise. The message list is
 * created lazily and accessed under the instance lock, while the bean accessors are not
 * synchronized.
 */
package com.tordarel.server.worker.commons.facade.api;

import com.tordarel.server.worker.commons.utils.ToStringCompleteUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

public class Response<T> implements IToStringComplete, Serializable {
	private static final long serialVersionUID = 6259531188337888403L;

	/**
	 * Never stored; getType computes it from the messages on each call.
	 */
	public enum ResponseType {
		ok,
		error;
		
		public boolean isOk() {
			return this == ok;
		}
	}

	public enum MessageType {
		info, warn, error;
	}

	private T bean;
	/**
	 * Stays null until the first message is added; getMessages() reports that state as an empty
	 * list.
	 */
	private List<Message> messages = null;

	public Response() {
	}
	
	public Response(T bean) {
		this.bean=bean;
	}

	public synchronized void addMessages(List<Message> messages) {
		// Null or empty input leaves the list untouched and possibly still null.
		if (messages != null && !messages.isEmpty()) {
			if (this.messages == null) {
				this.messages = new ArrayList<Message>();
			}
			this.messages.addAll(messages);
		}
	}

	public synchronized Message addMessage(Message msg) {
		if (messages == null)
			messages = new ArrayList<Message>();
		messages.add(msg);
		return msg;
	}

	public T getBean() {
		return bean;
	}

    public synchronized List<Message> getMessages() {
        // When messages exist, this returns the internal list itself rather than a copy.
        return messages == null ? Collections.<Message>emptyList() : messages;
    }

    public synchronized List<Message> getUniqueMessages() {
        if (messages == null) {
            return Collections.emptyList();
        }
        // Removes duplicates using Message.equals, so two equal warnings become one. The original
        // order is not kept.
        return new ArrayList<Message>(new HashSet<Message>(messages));
    }

    public synchronized List<Message> getErrorMessages() {
        return getMessages(MessageType.error);
    }

	public synchronized List<Message> getMessages(MessageType type){
		List<Message> messages = new ArrayList<Message>();
		// Returns null when no message was ever added, unlike getMessages(), and getErrorMessages
		// inherits this null.
		if (this.messages == null)
			return null;

		for(Message msg : this.messages){
			if (type.equals(msg.getType()))
				messages.add(msg);
		}
		return messages;
	}

	public void setBean(T bean) {
		this.bean = bean;
	}

	/**
	 * A single error message outweighs any number of warnings, and no messages at all counts as
	 * ok.
	 */
	public synchronized ResponseType getType(){
		if (messages != null){
			for(Message msg : messages)
				if (msg.getType() == MessageType.error)
					return ResponseType.error;
		}
		return ResponseType.ok;
	}
	
	public boolean isOk() {
		return getType().isOk();
	}
	
	public boolean isError() {
		return !getType().isOk();
	}

	/**
	 * @return true if there is at least one messages with MessageType.warn
	 */
	public synchronized boolean hasWarningMessage() {
		if (messages == null) {
			return false;
		}
		for (Message msg: messages){
			if (msg.getType() == MessageType.warn){
				return true;
			}
		}
		return false;
	}

	public String toString() {
		return "Response:"+getType()+":"+bean+" "+messages;
	}

	public String toStringComplete() {
		return new ToStringBuilder(this)
				.append("bean", ToStringCompleteUtils.getObjectAsString(bean))
				.append("messages", ToStringCompleteUtils.getObjectAsString(messages)).toString();
	}

	/**
	 * The lock is reentrant, so the nested synchronized addMessages call proceeds; the other
	 * response's list is read under that response's own lock.
	 */
	public synchronized void addMessages(Response<?> response) {
		if (response != null){
			addMessages(response.getMessages());
		}
	}

	
	
}
