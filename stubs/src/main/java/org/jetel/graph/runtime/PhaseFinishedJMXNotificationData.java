// Stand-in for the ETL engine's payload of the "phase finished" notification: the tracking at that moment and the
// dictionary after the phase.
package org.jetel.graph.runtime;

import java.io.Serializable;

import org.jetel.graph.dictionary.DictionaryValuesContainer;
import org.jetel.graph.runtime.jmx.GraphTracking;

public class PhaseFinishedJMXNotificationData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final GraphTracking graphTracking;
	private final DictionaryValuesContainer dictionary;

	public PhaseFinishedJMXNotificationData(GraphTracking graphTracking, DictionaryValuesContainer dictionary) {
		this.graphTracking = graphTracking;
		this.dictionary = dictionary;
	}

	public GraphTracking getGraphTracking() {
		return graphTracking;
	}

	public DictionaryValuesContainer getDictionary() {
		return dictionary;
	}
}
