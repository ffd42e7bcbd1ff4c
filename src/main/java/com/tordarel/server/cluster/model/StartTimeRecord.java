/*
 * JPA mapped superclass that gives subclass entities a start_time column, serializable and exposed
 * as an XML element through its getter.
 */
package com.tordarel.server.cluster.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.xml.bind.annotation.XmlElement;

@MappedSuperclass
public class StartTimeRecord implements Serializable {

	private static final long serialVersionUID = 1L;
	@Column(name="start_time")
	private Date startTime;

	@XmlElement
	public Date getStartTime() {
		return startTime;
	}
	
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
}
