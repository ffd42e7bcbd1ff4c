package com.tordarel.server.persistent;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Result of a native query selecting the database's current time as DATE_TIME_VALUE (see
 * PersistenceServiceImpl). Never stored: it maps no table of its own.
 * <p>
 * Also carries the result mapping "RunRecordViewMapping" of the native run record view query of
 * RunRecordDao (result set mappings must be declared on an entity).
 */
@Entity
@SqlResultSetMapping(name = "RunRecordViewMapping", classes = @ConstructorResult(targetClass = RunRecordView.class, columns = {
		@ColumnResult(name = "id", type = Long.class), @ColumnResult(name = "parent_run_id", type = Long.class),
		@ColumnResult(name = "root_run_id", type = Long.class), @ColumnResult(name = "status", type = String.class),
		@ColumnResult(name = "execution_type", type = String.class), @ColumnResult(name = "job_type", type = String.class),
		@ColumnResult(name = "node_id", type = String.class), @ColumnResult(name = "sandbox_code", type = String.class),
		@ColumnResult(name = "graph_id", type = String.class), @ColumnResult(name = "execution_label", type = String.class),
		@ColumnResult(name = "err_message", type = String.class) }))
public class DateItem implements Serializable {

	private static final long serialVersionUID = 1L;

	// The timestamp doubles as the id because every entity needs one, even one that is never
	// stored. The column name must match the alias the native query selects, or the value is not
	// mapped.
	@Id
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "DATE_TIME_VALUE")
	private Date date;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
