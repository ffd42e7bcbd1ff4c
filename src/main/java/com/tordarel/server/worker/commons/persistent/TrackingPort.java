/*
 * Holds the counters of one port in the tracking tree: flow and peak rates, byte and record
 * totals, waiting figures and memory use. One class implements both InputPortTracking and
 * OutputPortTracking, and the portType string decides which role a port plays when TrackingNode
 * filters its ports. Most values are plain fields exposed as XML attributes through annotated
 * getters, and the port points back to its owning node.
 */
package com.tordarel.server.worker.commons.persistent;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import org.jetel.graph.runtime.jmx.InputPortTracking;
import org.jetel.graph.runtime.jmx.NodeTracking;
import org.jetel.graph.runtime.jmx.OutputPortTracking;
import org.jetel.graph.runtime.jmx.PortTracking;

/**
 * @see TrackingGraph for javadoc 
 */
@XmlAccessorType(XmlAccessType.NONE)
public final class TrackingPort implements Serializable, Cloneable, InputPortTracking, OutputPortTracking, PortTracking  {

	private static final long serialVersionUID = 2454888431174373093L;

	/**
	 * Raw type text such as "input" or "output"; getType upper-cases it before resolving a
	 * PortType, so it must be set before getType is called.
	 */
	private String portType; 
	
	private int index;
	
	private int byteFlow;

	private int recordFlow;
	
	private int bytePeak;
	
	private int recordPeak;
	
	private long totalBytes;
	
	private long totalRecordsLong;

	/**
	 * Back-reference to the owning node, set by TrackingNode.addTrackingPort and
	 * TrackingNode.clone; it is not mapped to XML.
	 */
	private TrackingNode trackingNode;
	
	/**
	 * The waiting counters, waitingTime and remoteRunId have no XML annotation, so they are not
	 * written to XML.
	 */
	private int waitingRecords;
	
	private int averageWaitingRecords;

	private int usedMemory;
	
	private long waitingTime;
	
	private long remoteRunId;
	
	
	@Override
	public String toString() {
		return "Port#" + this.portType + ":" + this.index + 
				" rows=" + this.getTotalRecords() +  
				" bytes=" + this.totalBytes;
	}
	
	@XmlAttribute(name = "portType")
	public String getPortTypeString() {
		return portType;
	}

	public void setPortTypeString(String portType) {
		// XML unmarshalling and code both go through setType, which stores the string unchanged.
		this.setType(portType);
	}

	@Override
	public PortType getType() {
		// For example "output" becomes OUTPUT, while text that names no PortType makes valueOf
		// throw IllegalArgumentException.
		return PortType.valueOf(this.portType.toUpperCase());
	}

	/**
	 * 
	 * @param portType that can be one of {@link PortType} - input or output. 
	 */
	public void setType(String portType) {
		this.portType = portType;
	}

	@Override
	@XmlAttribute
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@XmlAttribute
	public int getByteFlow() {
		return byteFlow;
	}

	public void setByteFlow(int byteFlow) {
		this.byteFlow = byteFlow;
	}

	@XmlAttribute
	public int getRecordFlow() {
		return recordFlow;
	}

	public void setRecordFlow(int recordFlow) {
		this.recordFlow = recordFlow;
	}

	@XmlAttribute
	public int getBytePeak() {
		return bytePeak;
	}

	public void setBytePeak(int bytePeak) {
		this.bytePeak = bytePeak;
	}

	@XmlAttribute
	public int getRecordPeak() {
		return recordPeak;
	}

	public void setRecordPeak(int recordPeak) {
		this.recordPeak = recordPeak;
	}

	@XmlAttribute
	public long getTotalBytes() {
		return totalBytes;
	}

	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	@XmlAttribute
	public long getTotalRecords() {
		return totalRecordsLong;
	}

	/**
	 * Stored as long, so no integer overflow can occur here.
	 * @param totalRecordsLong
	 */
	public void setTotalRecords(long totalRecordsLong) {
		this.totalRecordsLong = totalRecordsLong;
	}

	public TrackingNode getTrackingNode() {
		return trackingNode;
	}

	/**
	 * Sets also back-reference to the parent node.
	 * @param trackingNode
	 */
	public void setTrackingNode(TrackingNode trackingNode) {
		this.trackingNode = trackingNode;
	}
	
	@Override
	public NodeTracking getParentNodeTracking() {
		return trackingNode;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Shallow copy: all other fields are primitives or strings, and the copy keeps the
		// original's trackingNode until TrackingNode.clone points it at the node copy.
		return (TrackingPort) super.clone();
	}
	
	/**
	 * Public call of clone method.
	 */
	public TrackingPort createCopy() {
		try {
			return (TrackingPort) clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}


	@Override
	public int getWaitingRecords() {
		return waitingRecords;
	}


	public void setWaitingRecords(int waitingRecords) {
		this.waitingRecords = waitingRecords;
	}


	@Override
	public int getAverageWaitingRecords() {
		return averageWaitingRecords;
	}


	public void setAverageWaitingRecords(int averageWaitingRecords) {
		this.averageWaitingRecords = averageWaitingRecords;
	}

	@Override
	@XmlAttribute
	public int getUsedMemory() {
		return usedMemory;
	}

	public void setUsedMemory(int usedMemory) {
		this.usedMemory = usedMemory;
	}

	@Override
	public long getReaderWaitingTime() {
		return waitingTime;
	}

	@Override
	public long getWriterWaitingTime() {
		return waitingTime;
	}
	
	public void setWaitingTime(long waitingTime) {
		this.waitingTime = waitingTime;
	}
	
	public long getRemoteRunId() {
		return remoteRunId;
	}
	
	public void setRemoteRunId(long remoteRunId) {
		this.remoteRunId = remoteRunId;
	}
	
}
