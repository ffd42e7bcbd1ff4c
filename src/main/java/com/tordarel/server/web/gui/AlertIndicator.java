package com.tordarel.server.web.gui;

import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;

/**
 * Encapsulates quantitative information on alerts.
 * <p>
 * Counts only messages that are not info; remembers whether any of them is an error.
 */
public class AlertIndicator {
	
	private int alertCount = 0;
	private boolean error = false;
	
	/**
	 * Counts add up, and the error flag is set if any input has it. With no arguments the result
	 * is zero alerts and no error. A null element throws NullPointerException.
	 */
	public static AlertIndicator sum(AlertIndicator ... alertIndicators) {
		AlertIndicator ret = new AlertIndicator();
		
		for (AlertIndicator alertIndicator : alertIndicators) {
			ret.alertCount += alertIndicator.alertCount;
			if (alertIndicator.error) {
				ret.error = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * @throws NullPointerException if messages is {@code null} or contains null element
	 */
	public void consumeAllMessages(Collection<Message> messages) {
		Objects.requireNonNull(messages, "Null messages");
		messages.forEach(this :: consumeMessage);
	}
	
	/**
	 * @throws NullPointerException if message is {@code null}
	 */
	public void consumeMessage(Message message) {
		Objects.requireNonNull(message, "Null message");
		Response.MessageType type = message.getType();
		
		if (type != Response.MessageType.info) {
			alertCount++;
			if (type == Response.MessageType.error) {
				error = true;
			}
		}
	}
	
	/**
	 * Consume alert message with highest severity.
	 * @throws NullPointerException if alertMessages is {@code null} or contains null element
	 */
	public void consumeSeverestMessage(Collection<Message> alertMessages) {
		Objects.requireNonNull(alertMessages, "Null messages");
		// Severity follows the declaration order of MessageType: the constant declared last counts
		// as most severe. An empty collection consumes nothing.
		alertMessages.stream().sorted(Comparator.comparing(Message :: getType).reversed()).findFirst().ifPresent(this :: consumeMessage);
	}
	
	public int getAlertCount() {
		return alertCount;
	}
	
	public boolean isError() {
		return error;
	}
	
	private void addAlerts(int addAlertCount, boolean addError) {
		// A zero or negative count is ignored entirely, including its error flag.
		if (addAlertCount > 0) {
			this.error = addError ? true : this.error;
			this.alertCount += addAlertCount;
		}
	}
	
	public void incrementErrorAlerts() {
		addAlerts(1, true);
	}
	
	public void incrementWarningAlerts() {
		addAlerts(1, false);
	}
	
	@Override
	public String toString() {
		return AlertIndicator.class.getSimpleName() + "{count: " + alertCount + ", error: " + error + "}";
	}

}
