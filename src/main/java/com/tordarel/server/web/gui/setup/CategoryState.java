/*
 * Serializable holder for one configuration category's state in the setup GUI: its type, status
 * and three flags, exposed through plain getters and setters with no logic of its own.
 */
package com.tordarel.server.web.gui.setup;

import com.tordarel.server.config.CategoryStatus;
import com.tordarel.server.config.ConfigurationCategoryType;

import java.io.Serializable;

public class CategoryState implements Serializable {

	/**
	 * Fixed serial version, so serialized instances stay readable as long as the field layout
	 * changes only in compatible ways.
	 */
	private static final long serialVersionUID = 1L;
	
	private ConfigurationCategoryType type;
	private CategoryStatus status;
	private boolean pendingChanges;
	private boolean disabled;
	private boolean allowed;
	
	public CategoryStatus getStatus() {
		return status;
	}
	
	public void setStatus(CategoryStatus status) {
		this.status = status;
	}

	public boolean isPendingChanges() {
		return pendingChanges;
	}

	public void setPendingChanges(boolean pendingChanges) {
		this.pendingChanges = pendingChanges;
	}

	public ConfigurationCategoryType getType() {
		return type;
	}

	public void setType(ConfigurationCategoryType type) {
		this.type = type;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isAllowed() {
		return allowed;
	}

	public void setAllowed(boolean allowed) {
		this.allowed = allowed;
	}
	
}
