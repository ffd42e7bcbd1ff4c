// Stand-in for the ETL engine's component of any type read from a job file. The stand-in does no data processing of its
// own: a component with a record transformation applies it; a pass-through component (enabled as
// passThrough, or of a copying type) copies input 0 to its outputs; FAIL fails with its message;
// SLEEP waits its delay; any other component reads its inputs to the end and completes.
package org.jetel.component;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.enums.EnabledEnum;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.graph.InputPort;
import org.jetel.graph.Node;
import org.jetel.graph.OutputPort;
import org.jetel.graph.Result;
import org.jetel.metadata.DataRecordMetadata;

/**
 * Every non-subgraph type runs through this one class, which only imitates failing, sleeping and
 * copying by type name, unlike the engine, where FAIL, SLEEP, REFORMAT, EXT_FILTER and the copy
 * and gather types each have their own component class.
 */
public class GenericComponent extends Node {

	private static final Set<String> COPYING_TYPES = new HashSet<>(Arrays.asList("SIMPLE_COPY", "SIMPLE_GATHER", "EXT_FILTER", "REFORMAT",
			"SUBGRAPH_INPUT", "SUBGRAPH_OUTPUT"));

	private DataRecordTransform transform;

	public GenericComponent(String id, String type) {
		super(id);
		setType(type);
	}

	public void setTransform(DataRecordTransform transform) {
		this.transform = transform;
	}

	public DataRecordTransform getTransform() {
		return transform;
	}

	@Override
	public void init() throws ComponentNotReadyException {
		if (isInitialized()) {
			return;
		}
		if (transform != null) {
			List<DataRecordMetadata> in = getInMetadata();
			List<DataRecordMetadata> out = getOutMetadata();
			transform.init(this, getAttributes(), in.toArray(new DataRecordMetadata[0]), out.toArray(new DataRecordMetadata[0]));
		}
		super.init();
	}

	@Override
	public void preExecute() throws ComponentNotReadyException {
		super.preExecute();
		if (transform != null) {
			transform.preExecute();
		}
	}

	@Override
	protected Result execute() throws Exception {
		String type = getType().toUpperCase();
		if ("FAIL".equals(type)) {
			String message = getAttributes().getProperty("errorMessage");
			throw new JetelRuntimeException(message == null || message.isEmpty() ? "Component " + getId() + " failed" : message);
		}
		if ("SLEEP".equals(type)) {
			long delay = parseDelay(getAttributes().getProperty("delay"));
			long end = System.currentTimeMillis() + delay;
			while (runIt && System.currentTimeMillis() < end) {
				Thread.sleep(Math.min(100, Math.max(1, end - System.currentTimeMillis())));
			}
		}
		if (transform != null) {
			runTransform();
		} else if (getEnabled() == EnabledEnum.PASS_THROUGH || COPYING_TYPES.contains(type)) {
			copyInputToOutputs();
		}
		drainInputs();
		if (transform != null) {
			transform.postExecute();
		}
		return runIt ? Result.FINISHED_OK : Result.ABORTED;
	}

	private static long parseDelay(String delay) {
		if (delay == null || delay.trim().isEmpty()) {
			return 0;
		}
		String d = delay.trim().toLowerCase();
		long factor = 1;
		if (d.endsWith("ms")) {
			d = d.substring(0, d.length() - 2);
		} else if (d.endsWith("s")) {
			d = d.substring(0, d.length() - 1);
			factor = 1000;
		}
		return Long.parseLong(d.trim()) * factor;
	}

	private void copyInputToOutputs() throws Exception {
		InputPort input = getInputPort(0);
		if (input == null) {
			return;
		}
		DataRecord record;
		while (runIt && (record = input.readRecord(null)) != null) {
			for (OutputPort output : getOutPorts()) {
				output.writeRecord(record);
			}
		}
	}

	private void runTransform() throws Exception {
		InputPort input = getInputPort(0);
		if (input == null) {
			return;
		}
		List<OutputPort> outputs = new java.util.ArrayList<>(getOutPorts());
		DataRecord[] targets = new DataRecord[outputs.size()];
		for (int i = 0; i < targets.length; i++) {
			targets[i] = DataRecordFactory.newRecord(outputs.get(i).getMetadata());
		}
		DataRecord source;
		while (runIt && (source = input.readRecord(null)) != null) {
			for (DataRecord target : targets) {
				target.reset();
			}
			int result = transform.transform(new DataRecord[] { source }, targets);
			if (result == DataRecordTransform.ALL) {
				for (int i = 0; i < targets.length; i++) {
					outputs.get(i).writeRecord(targets[i]);
				}
			} else if (result >= 0 && result < targets.length) {
				outputs.get(result).writeRecord(targets[result]);
			}
		}
	}

	private void drainInputs() throws Exception {
		for (InputPort input : getInPorts()) {
			while (runIt && !input.isEOF() && input.readRecord(null) != null) {
				// records of components that do not process data are consumed and dropped
			}
		}
	}
}
