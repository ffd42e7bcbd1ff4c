/*
 * Data-manager maintenance task entity, stored under discriminator "data_manager_maintenance"; it
 * has no fields of its own, so it is configured only through the base task's properties text and
 * node ids.
 */
package com.tordarel.server.persistent;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@Entity
@DiscriminatorValue("data_manager_maintenance")
@XmlType(name = "taskDataManagerMaintenance")
@XmlAccessorType(XmlAccessType.NONE)
public class TaskDataManagerMaintenance extends Task {
	private static final long serialVersionUID = 6146785177338355932L;

	@Override
	public TaskType getTaskType() {
		return TaskType.data_manager_maintenance;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	protected boolean isIdenticTask(Task obj) {
		// Any other instance of this class matches, since it has nothing beyond what isIdentic
		// already compared.
		if (!(obj instanceof TaskDataManagerMaintenance)) {
			return false;
		}
		
		return true;
	}

}
