/*
 * Models one component's run statistics in the tracking tree: result, CPU and user time, usage
 * with peaks, memory allocation and ports. These are exposed through the engine's NodeTracking
 * interface and, through annotated getters, as JAXB XML. addTrackingPort attaches a port and
 * points it back at this node, and the input and output lookups both filter that one port list by
 * each port's type string. clone deep-copies the ports and rewires their back-references, and
 * leaves the parent phase for TrackingPhase.clone to reset.
 */
package com.tordarel.server.worker.commons.persistent;

import com.tordarel.server.worker.commons.persistent.jaxb.ResultAdapter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetel.graph.Result;
import org.jetel.graph.runtime.jmx.InputPortTracking;
import org.jetel.graph.runtime.jmx.NodeTracking;
import org.jetel.graph.runtime.jmx.OutputPortTracking;
import org.jetel.graph.runtime.jmx.PhaseTracking;
import org.jetel.graph.runtime.jmx.PortTracking;

/**
 * @see TrackingGraph for javadoc 
 */
@XmlAccessorType(XmlAccessType.NONE)
public final class TrackingNode implements Serializable, Cloneable, NodeTracking {

	private static final long serialVersionUID = 5599120518960419172L;

	private String nodeName;

	private String nodeId;

	private long totalCpuTime;

	private long totalUserTime;

	/**
	 * Kept as the enum constant's name; setResult writes result.name() and getResult parses it
	 * back with Result.fromString.
	 */
	private String result;

	private float cpuUsage;
	
	private float peakCpuUsage;

	private float userUsage;
	
	private float peakUserUsage;
	
	private List<TrackingPort> trackingPorts;

	/**
	 * Back-reference to the owning phase, set by TrackingPhase.addTrackingNode or
	 * TrackingPhase.clone; it has no XML annotation, so it is not written to XML.
	 */
	private TrackingPhase trackingPhase;

	private String nodeType;
	
	private long lifetimeMemoryAllocation;
	
	
	
	@Override
	public String toString() {
		return "Node#" + this.getNodeID() + " result=" + this.result + " port:" + this.getTrackingPorts();
	}

	@XmlElement
	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	@XmlElement
	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	@XmlElement(name = "nodeId")
	public String getNodeID() {
		// Falls back to nodeName when no id was set, so a node named "Reader" with no id reports
		// "Reader"; TrackingPhase.getNodeTracking matches on this value.
		return nodeId == null ? nodeName : nodeId;
	}

	public void setNodeID(String nodeId) {
		this.nodeId = nodeId;
	}

	@XmlElement(name = "totalCpuTime")
	public long getTotalCPUTime() {
		return totalCpuTime;
	}

	public void setTotalCPUTime(long totalCpuTime) {
		this.totalCpuTime = totalCpuTime;
	}

	@XmlElement
	public long getTotalUserTime() {
		return totalUserTime;
	}

	public void setTotalUserTime(long totalUserTime) {
		this.totalUserTime = totalUserTime;
	}
	
	@XmlElement
	public long getLifetimeMemoryAllocation() {
		return lifetimeMemoryAllocation;
	}

	public void setLifetimeMemoryAllocation(long lifetimeMemoryAllocation) {
		this.lifetimeMemoryAllocation = lifetimeMemoryAllocation;
	}

	@XmlElement
	@XmlJavaTypeAdapter(ResultAdapter.class)
	public Result getResult() {
		return Result.fromString(result);
	}
	
	public void setResult(Result result) {
		// result must not be null, since name() is called on it.
		this.result = result.name();
	}
	
	@XmlElement(name = "cpuUsage")
	public float getUsageCPU() {
		return cpuUsage;
	}

	public void setUsageCPU(float cpuUsage) {
		this.cpuUsage = cpuUsage;
	}
	
	
	@XmlElement(name = "peakCpuUsage")
	public float getPeakUsageCPU() {
		return peakCpuUsage;
	}

	public void setPeakUsageCPU(float cpuUsage) {
		this.peakCpuUsage = cpuUsage;
	}

	@XmlElement(name = "userUsage")
	public float getUsageUser() {
		return userUsage;
	}

	public void setUsageUser(float userUsage) {
		this.userUsage = userUsage;
	}
	
	@XmlElement(name = "peakUserUsage")
	public float getPeakUsageUser() {
		return peakUserUsage;
	}

	public void setPeakUsageUser(float userUsage) {
		this.peakUserUsage = userUsage;
	}

	public TrackingPhase getTrackingPhase() {
		return trackingPhase;
	}

	@XmlTransient
	public PhaseTracking getParentPhaseTracking() {
		return trackingPhase;
	}
	
	public void setTrackingPhase(TrackingPhase trackingPhase) {
		this.trackingPhase = trackingPhase;
	}

	@XmlElement(name = "port")
	public List<TrackingPort> getTrackingPorts() {
		return trackingPorts;
	}

	public void setTrackingPorts(List<TrackingPort> trackingPorts) {
		this.trackingPorts = trackingPorts;
	}

	public boolean hasPorts() {
		// True only for a non-null, non-empty list; a clone of a node without ports gets an empty
		// list and so gives false.
		return trackingPorts != null && getTrackingPorts().size() > 0;
	}

	public InputPortTracking[] getInputPortTracking() {
		// Every element comes from the TrackingPort list, and TrackingPort implements both port
		// interfaces, so storing into an InputPortTracking array succeeds; returns null, not an
		// empty array, when no port list exists.
		final List<PortTracking> resultPorts = getPortsOfType(PortTracking.PortType.INPUT);
		return resultPorts == null ? null : resultPorts.toArray(new InputPortTracking[resultPorts.size()]); 
	}
	
	/**
	 * Returns null when no port list exists and otherwise a new, possibly empty list; getType
	 * parses each port's type string, so a port whose type is unset or names no PortType makes
	 * this throw.
	 */
	private List<PortTracking> getPortsOfType(final PortTracking.PortType portType) {
		final List<TrackingPort> ports = getTrackingPorts();
		final List<PortTracking> resultPorts = new ArrayList<PortTracking>();
		if (ports == null) {
			return null;
		}
		for (TrackingPort port : ports) {
			if (portType.equals(port.getType())) {
				resultPorts.add(port);
			}
		}
		return resultPorts;
	}
	
	/**
	 * Linear search by index over the input ports; gives null when there is no list or no match,
	 * and the first match if indices repeat.
	 */
	public InputPortTracking getInputPortTracking(final int portNumber) {
		final InputPortTracking[] inputPortTracking = this.getInputPortTracking();
		if (inputPortTracking == null) {
			return null;
		}
		for (InputPortTracking port : inputPortTracking) {
			if(port.getIndex() == portNumber) {
				return port;
			}
		}
		return null;
	}

	@XmlTransient
	public OutputPortTracking[] getOutputPortTracking() {
		final List<PortTracking> resultPorts = getPortsOfType(PortTracking.PortType.OUTPUT);
		return resultPorts == null ? null : resultPorts.toArray(new OutputPortTracking[resultPorts.size()]); 
	}

	public OutputPortTracking getOutputPortTracking(final int portNumber) {
		final OutputPortTracking[] outputPortTracking = this.getOutputPortTracking();
		if (outputPortTracking == null) {
			return null;
		}
		for (OutputPortTracking port : outputPortTracking) {
			if(port.getIndex() == portNumber) {
				return port;
			}
		}
		return null;
	}
	
	/**
	 * Add a new port into the node. It is need to set also back-reference to the parent node.
	 * @param port to be added.
	 */
	public void addTrackingPort(TrackingPort port) {
		port.setTrackingNode(this);
		// The list is created on the first add, so a node that never got a port keeps a null list.
		if (getTrackingPorts() == null) {
			setTrackingPorts(new ArrayList<TrackingPort>());
		}
		getTrackingPorts().add(port);
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// super.clone copies every field shallowly, so the copy shares the original's port list
		// and parent phase until the list is replaced below.
		final TrackingNode result = (TrackingNode) super.clone();
		final List<TrackingPort> ports = new ArrayList<TrackingPort>();
		if (this.trackingPorts != null) {
			for(TrackingPort port: this.trackingPorts) {
				final TrackingPort portCopy = (TrackingPort) port.clone();
				// Each port copy points back to the new node, not to the original.
				portCopy.setTrackingNode(result);
				ports.add(portCopy);
			}
		}
		result.setTrackingPorts(ports);
		return result;
	}
	
	/**
	 * Public call of clone method.
	 */
	public TrackingNode createCopy() {
		try {
			return (TrackingNode) clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Default serialization also follows the trackingPhase back-reference, so the enclosing
		// phase and its graph are written along with the node.
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();
	}
}
