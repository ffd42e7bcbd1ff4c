package com.tordarel.server.persistent;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Health state of a {@link DataServiceJob}, mapped onto the data_service_job table (see {@link HealthState}).
 */
@Entity
@Table(name = "data_service_job")
public class DataServiceJobState extends HealthState {

	/**
	 * No fields of its own; all mapped columns come from HealthState.
	 */
	private static final long serialVersionUID = 1L;
}
