/*
 * Stores GUI messages per HTTP request, in a sorted map keyed by the Long that the request carries
 * as attribute "clover.requestSequenceNumber". It keeps at most three requests' worth and evicts
 * the lowest number first. A set without a location is global: the active set is the current
 * request's set or, failing that, the newest earlier one without a location, so an earlier
 * request's messages stay visible when the current one has none. Setting a location makes the
 * current request's set local, and only the local getters in that same request return it. The add
 * overloads turn exceptions, keys and responses into Message objects. Java serialization of the
 * bean is refused.
 */
package com.tordarel.server.web.gui;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.server.facade.api.exceptions.CloverLicenseException;
import com.tordarel.server.facade.api.exceptions.NodeUnavailableException;
import com.tordarel.server.facade.api.exceptions.OperationSecurityException;
import com.tordarel.server.facade.api.exceptions.SandboxSecurityException;
import com.tordarel.server.resource.BrandingSupport;
import com.tordarel.server.utils.FacesUtils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.faces.context.FacesContext;

import org.jetel.util.json.JsonUtils;

/**
 * Holds info and error messages received from server.
 */
public class MessagesBean implements Externalizable {

	public static final String BEAN_NAME = "messagesBean";

	/**
	 * Cap on map entries. For example, with requests 7, 8 and 9 stored, creating the set for 10
	 * removes 7.
	 */
	private static final int MAX_REQUEST_MESSAGES = 3;

	private static final String NO_SANDBOX_PERMISSION_KEY = "MSG_NO_PERMISSIONS_TO_SANDBOX_";
	private static final String SECURITY_ERROR_KEY = "MSG_SECURITY_ERR";
	public static final String NODE_UNAVAILABLE_KEY ="MSG_NODE_UNAVAILABLE";

	/**
	 * Being sorted, firstKey is the oldest request and descendingMap walks newest first. Being
	 * concurrent, it tolerates parallel requests on the same bean.
	 */
	private final ConcurrentNavigableMap<Long, RequestMessages> requestMessages = new ConcurrentSkipListMap<>();

	private Object data;

	/**
	 * A non-null location marks the set as local. A null location marks it as global.
	 */
	protected static class RequestMessages {
		private String messageLocation;
		private List<Message> messages;

		public String getMessageLocation() {
			return messageLocation;
		}

		public void setMessageLocation(String messageLocation) {
			this.messageLocation = messageLocation;
		}

		/**
		 * Never returns null, so callers can iterate without checks.
		 */
		public List<Message> getMessages() {
			return (messages != null) ? messages : Collections.emptyList();
		}

		public void setMessages(List<Message> messages) {
			this.messages = messages;
		}

		public void addMessage(Message message) {
			if (messages == null) {
				messages = new ArrayList<>();
			}

			messages.add(message);
		}

		public boolean hasMessage() {
			return (messages != null) && !messages.isEmpty();
		}

		public boolean hasLocation() {
			return messageLocation != null;
		}

		public boolean hasErrorMessage() {
			if (messages != null) {
				for (Message message : messages) {
					if (message.getType() == MessageType.error) {
						return true;
					}
				}
			}

			return false;
		}
	}

	/**
	 * The local variants below read only the current request's set, and only when it has a
	 * location.
	 */
	public boolean isShowMessage() {
		RequestMessages requestMessages = getActiveRequestMessages();

		return (requestMessages != null) && requestMessages.hasMessage();
	}

	public boolean isShowLocalMessage() {
		RequestMessages requestMessages = getLocalRequestMessages();

		return (requestMessages != null) && requestMessages.hasMessage();
	}

	public boolean isHasError() {
		RequestMessages requestMessages = getActiveRequestMessages();

		return (requestMessages != null) && requestMessages.hasErrorMessage();
	}

	public boolean isHasLocalError() {
		RequestMessages requestMessages = getLocalRequestMessages();

		return (requestMessages != null) && requestMessages.hasErrorMessage();
	}

	public String getMessageLocation() {
		RequestMessages requestMessages = getLocalRequestMessages();

		return (requestMessages != null) ? requestMessages.getMessageLocation() : null;
	}

	/**
	 * Does nothing when the current request has no set yet, which is why addMessage with a
	 * location adds the message first.
	 */
	public void setMessageLocation(String messageLocation) {
		Long requestSequenceNumber = getRequestSequenceNumber();
		RequestMessages requestMessages = this.requestMessages.get(requestSequenceNumber);

		if (requestMessages != null) {
			requestMessages.setMessageLocation(messageLocation);
		}
	}

	public List<Message> getMessages() {
		RequestMessages requestMessages = getActiveRequestMessages();

		return (requestMessages != null) ? requestMessages.getMessages() : Collections.<Message>emptyList();
	}

	public List<Message> getLocalMessages() {
		RequestMessages requestMessages = getLocalRequestMessages();

		return (requestMessages != null) ? requestMessages.getMessages() : Collections.<Message>emptyList();
	}

	/**
	 * Null clears both messages and location but keeps the entry. A non-null list is copied, and
	 * the location is reset, so the set becomes global.
	 */
	public void setMessages(List<Message> messages) {
		Long requestSequenceNumber = getRequestSequenceNumber();
		RequestMessages requestMessages = this.requestMessages.get(requestSequenceNumber);

		if (messages != null) {
			if (requestMessages == null) {
				requestMessages = createRequestMessages(requestSequenceNumber);
			}

			requestMessages.setMessageLocation(null);
			requestMessages.setMessages(new ArrayList<Message>(messages));
		} else if (requestMessages != null) {
			requestMessages.setMessageLocation(null);
			requestMessages.setMessages(null);
		}
	}

	/**
	 * Reads the "messages" request parameter as a JSON array. Any exception during parsing or
	 * conversion becomes a single error message instead of propagating.
	 */
	public void addMessagesFromJS() {
		String messages = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get("messages");

		try {
			Message.JsonMessage[] jsonMessages = JsonUtils.fromJson(messages, Message.JsonMessage[].class);

			for (Message.JsonMessage jsonMessage : jsonMessages) {
				addMessage(Message.createTextMsg(jsonMessage));
			}
		} catch (Exception e) {
			addMessage(Message.createTextMsg(Response.MessageType.error, "Unable to create message", e));
		}
	}

	public void addMessages(List<Message> messages) {
		// Returning early creates no entry, so an empty call can never evict an older request's
		// messages.
		if ((messages == null) || messages.isEmpty()) {
			return;
		}

		Long requestSequenceNumber = getRequestSequenceNumber();
		RequestMessages requestMessages = this.requestMessages.get(requestSequenceNumber);

		if (requestMessages == null) {
			requestMessages = createRequestMessages(requestSequenceNumber);
		}

		for (Message message : messages) {
			requestMessages.addMessage(message);
		}
	}

	public void addMessage(Message message) {
		addMessages(Collections.singletonList(message));
	}

	public void addMessage(Message message, String messageLocation) {
		addMessage(message);
		setMessageLocation(messageLocation);
	}

	public void addMessages(Response<?> response) {
		addMessages(response.getMessages());
	}

	public void addMessage(MessageType messageType, String messageKey) {
		addMessage(Message.createKeyMsg(messageType, messageKey));
	}

	public void addMessage(Throwable t) {
		addMessage(Message.createKeyMsg(MessageType.error, "msg_error", t));
	}

	/**
	 * Deduplicates by exception message text against the current request's set. An exception with
	 * an empty message is always added. The check and the add share the bean's monitor, so two
	 * concurrent calls of this method cannot both add the same text.
	 */
	public void addUniqueMessage(Throwable t) {
		boolean unique = true;
		Long requestSequenceNumber = getRequestSequenceNumber();

		synchronized (this) {
			RequestMessages requestMessages = this.requestMessages.get(requestSequenceNumber);

			if ((requestMessages != null) && (requestMessages.hasMessage()) && !StringUtils.isEmpty(t.getMessage())) {
				for (Message message : requestMessages.getMessages()) {
					if ((message.getException() != null) &&
					        (StringUtils.nullSafeCompare(t.getMessage(), message.getException().getMessage()) == 0)) {
						unique = false;
						break;
					}
				}
			}

			if (unique) {
				addMessage(Message.createKeyMsg(MessageType.error, "msg_error", t));
			}
		}
	}

	public void addMessage(CloverLicenseException cle) {
		addMessage(Message.createTextMsg(MessageType.error, cle.getMessage()));
	}

	public void addMessage(NodeUnavailableException nue) {
		Message msg = Message.createKeyMsg(MessageType.error, NODE_UNAVAILABLE_KEY);
		msg.addParam(nue.getNodeId());
		addMessage(msg);
	}

	public void addMessage(SandboxSecurityException sse) {
		// The key gets the operation type appended, giving a distinct resource key per operation
		// type.
		Message msg = Message.createKeyMsg(MessageType.error, NO_SANDBOX_PERMISSION_KEY + sse.getOperationType());
		msg.addParam(sse.getSandboxCode());
		addMessage(msg);
	}

	public void addMessage(OperationSecurityException sse) {
		Message msg = Message.createKeyMsg(MessageType.error, SECURITY_ERROR_KEY);
		msg.addParam(sse.getOperation());
		msg.addParam(sse.getUserId());
		addMessage(msg);
	}

	public void addMessage(String msgKey, Throwable t) {
		addMessage(Message.createKeyMsg(MessageType.error, msgKey, t));
	}

	/**
	 * Replaces the first active message whose key is msgKey with an unescaped message keyed by
	 * jspFile. The new message carries the original's first two params plus the context path, so
	 * the original must have at least two. The list is then stored through setMessages into the
	 * current request's set, which also clears its location.
	 */
	public void insertLinkToMessage(String msgKey, String jspFile) {
		Message msg = null;
		List<Message> messages = getMessages();
		int msgInListPosition = 0;

		for (Message message : messages) {
			if (msgKey.equals(message.getMessageKey())) {
				Serializable[] params = message.getParams();
				msg = Message.createKeyMsg(message.getType(), jspFile);
				msg.addParam(params[0]);
				msg.addParam(params[1]);
				msg.addParam(FacesUtils.getContextPath());
				msg.setEscape(false);
				break;
			}

			msgInListPosition++;
		}

		if (msg != null) {
			messages.set(msgInListPosition, msg);
		}

		setMessages(messages);
	}

	/**
	 * True when the current request holds the newest entry and that entry is global. For example,
	 * with keys 5 and 6 and a global set for 6, request 6 gets true and request 5 gets false.
	 */
	public boolean isFreshMessages() {
		if (requestMessages.isEmpty()) {
			return false;
		}

		Long requestSequenceNumber = getRequestSequenceNumber();

		return requestMessages.lastKey().equals(requestSequenceNumber) &&
			   !requestMessages.get(requestSequenceNumber).hasLocation();
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	private RequestMessages createRequestMessages(Long requestSequenceNumber) {
		RequestMessages requestMessages = new RequestMessages();
		this.requestMessages.put(requestSequenceNumber, requestMessages);

		// Runs after the put, so the set just created is never the one removed unless its key is
		// the smallest.
		if (this.requestMessages.size() > MAX_REQUEST_MESSAGES) { // remove oldest request messages
			this.requestMessages.remove(this.requestMessages.firstKey());
		}

		return requestMessages;
	}

	/**
	 * Prefers the current request's global set, then falls back to the newest global set of any
	 * stored request.
	 */
	private RequestMessages getActiveRequestMessages() {
		if (requestMessages.isEmpty()) {
			return null;
		}

		Long requestSequenceNumber = getRequestSequenceNumber();
		RequestMessages requestMessages = this.requestMessages.get(requestSequenceNumber);

		if ((requestMessages != null) && !requestMessages.hasLocation()) { // current request messages are active
			return requestMessages;
		}

		for (RequestMessages oldRequestMessages : this.requestMessages.descendingMap().values()) {
			if (!oldRequestMessages.hasLocation()) { // find last active request messages
				return oldRequestMessages;
			}
		}

		return null;
	}

	private RequestMessages getLocalRequestMessages() {
		Long requestSequenceNumber = getRequestSequenceNumber();

		return requestMessages.containsKey(requestSequenceNumber) &&
				requestMessages.get(requestSequenceNumber).hasLocation() ? requestMessages.get(requestSequenceNumber) : null;
	}

	private Long getRequestSequenceNumber() {
		Object requestSequenceNumber = GuiUtils.getRequest().getAttribute("clover.requestSequenceNumber");

		// Null when the attribute is missing or is not a Long.
		return (requestSequenceNumber instanceof Long) ? (Long)requestSequenceNumber : null;
	}

	protected Map<Long, RequestMessages> copyRequestMessages() {
		// A snapshot in the same key order. The RequestMessages objects themselves are shared with
		// the live map.
		return new TreeMap<Long, RequestMessages>(requestMessages);
	}

	@Override
	public String toString() {
		return "MessageBean[" + getMessageLocation() + "] " + getMessages();
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Both directions throw, so session passivation or replication fails at once instead of
		// restoring a bean without its messages.
		throw new UnsupportedOperationException("Deserialization of HTTP session objects is not supported by " + BrandingSupport.getServerProductName() + " - disable the session passivation/replication for this web application.");
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		throw new UnsupportedOperationException("Serialization of HTTP session objects is not supported by " + BrandingSupport.getServerProductName() + " - disable the session passivation/replication for this web application.");
	}

}
