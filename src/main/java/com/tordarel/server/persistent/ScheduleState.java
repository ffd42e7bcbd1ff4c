package com.tordarel.server.persistent;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Health state of a {@link Schedule}, mapped onto the schedule table (see {@link HealthState}).
 */
@Entity
@Table(name = "schedule")
public class ScheduleState extends HealthState {

	/**
	 * Declares no mapping of its own beyond the table name.
	 */
	private static final long serialVersionUID = 1L;
}
