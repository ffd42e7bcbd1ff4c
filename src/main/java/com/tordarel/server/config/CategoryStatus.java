/*
 * Snapshots the status of one configuration category: its type, status type, messages and restart
 * and default flags, all read from a ConfigurationCategory in the constructor. Only the status
 * type and message list can change afterwards, through their setters.
 */
package com.tordarel.server.config;

import com.tordarel.server.persistent.CopySupport;
import com.tordarel.server.worker.commons.facade.api.Message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoryStatus implements CopySupport<CategoryStatus>, Serializable {
	private static final long serialVersionUID = 1L;

	private final ConfigurationCategoryType categorType;
	private Status.StatusType statusType;
	private List<Message> messages;
	private final boolean awaitingServerRestart;
	private final boolean awaitingWorkerRestart;
	private final boolean usingDefaults;

	public CategoryStatus(ConfigurationCategory category) {
		this.categorType = category.getType();
		this.statusType = category.getCurrentStatus().getStatusType();
		this.awaitingServerRestart = category.isServerRestartAwaited();
		this.awaitingWorkerRestart = category.isWorkerRestartAwaited();
		this.usingDefaults = category.isUsingDefaults();

		// A non-empty message list is copied into its own ArrayList, so later changes to the
		// category's list do not show here; an empty one becomes the shared immutable empty list.
		if (!category.getCurrentStatus().getMessages().isEmpty()) {
			this.messages = new ArrayList<Message>(category.getCurrentStatus().getMessages());
		} else {
			this.messages = Collections.emptyList();
		}
	}

	public ConfigurationCategoryType getCategoryType() {
		return categorType;
	}
	public Status.StatusType getStatusType() {
		return statusType;
	}
	public void setStatusType(Status.StatusType value) {
		this.statusType = value;
	}
	public boolean isAwaitingServerRestart() {
		return awaitingServerRestart;
	}
	public boolean isAwaitingWorkerRestart() {
		return awaitingWorkerRestart;
	}

	public boolean isUsingDefaults() {
		return usingDefaults;
	}

	/**
	 * Returns a read-only view, so callers cannot change the stored list through it.
	 */
	public List<Message> getMessages() {
		return Collections.unmodifiableList(messages);
	}
	/**
	 * Stores the given list reference as it is, without copying it.
	 */
	public void setMessages(List<Message> messages) {
		this.messages = messages;
	}

	@Override
	public CategoryStatus createCopy() {
		try {
			CategoryStatus copy = (CategoryStatus)this.clone();
			copy.messages = CopySupport.CopyUtil.copyList(messages);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
}
