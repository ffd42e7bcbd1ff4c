/*
 * Persistent, XML-bound listener on graph execution events, stored under the discriminator
 * "graph". The job event type is held as a GraphEventType. The generic JobEventType accessors of
 * the parent read and write that same field. Identity is the parent's comparison plus the event
 * type.
 */
package com.tordarel.server.persistent;

import com.tordarel.server.persistent.enums.GraphEventType;
import com.tordarel.server.persistent.enums.JobEventType;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;



/**
 * Listener on events of graph executions (started, finished, failed ...) of a job file.
 */
@Entity
@DiscriminatorValue("graph")
@XmlType(name = "graphEventListener")
@XmlAccessorType(XmlAccessType.NONE)
public class GraphEventListener extends AbstractJobEventListener implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both getGraphEventType and the generic getJobEventType return this one field.
	 */
	@Column(name = "job_event_type", length = 64)
	@Enumerated(EnumType.STRING)
	private GraphEventType graphEventType;

	@XmlElement
	public GraphEventType getGraphEventType() {
		return graphEventType;
	}

	public void setGraphEventType(GraphEventType graphEventType) {
		this.graphEventType = graphEventType;
	}

	@Override
	public JobEventType getJobEventType() {
		return graphEventType;
	}

	@Override
	public void setJobEventType(JobEventType jobEventType) {
		// A JobEventType that is not a GraphEventType throws ClassCastException; null is stored as
		// null.
		this.graphEventType = (GraphEventType) jobEventType;
	}

	/**
	 * @deprecated use {@link #setJobFile(String)}
	 */
	@Deprecated
	public void setGraphId(String graphId) {
		// The graph id is kept as the job file; there is no separate field for it.
		setJobFile(graphId);
	}

	@Override
	public EventSourceType getEventSourceType() {
		return EventSourceType.graph;
	}

	@Override
	protected boolean isIdenticListener(AbstractEventListener listener) {
		if (!(listener instanceof GraphEventListener)) {
			return false;
		}
		// Both the inherited job settings and the event type must match.
		if (!super.isIdenticListener(listener)) {
			return false;
		}
		GraphEventListener other = (GraphEventListener) listener;
		return IdentitySupport.areIdentic(graphEventType, other.graphEventType);
	}
}
