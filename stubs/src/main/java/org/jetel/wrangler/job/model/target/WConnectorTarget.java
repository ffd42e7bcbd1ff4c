/*
 * Stand-in for the ETL engine's WConnectorTarget: a data target written by a data target
 * connector (a subgraph) of a library, with the values of the connector's parameters.
 */
package org.jetel.wrangler.job.model.target;

import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.jetel.metadata.DataRecordMetadata;
import org.jetel.wrangler.job.model.WDataConnector;

@XmlRootElement(name = "ConnectorTarget")
@XmlAccessorType(XmlAccessType.FIELD)
public class WConnectorTarget extends WTarget implements WDataConnector {

	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String libraryCode;
	@XmlAttribute
	private String connectorPath;
	private TreeMap<String, String> parameters = new TreeMap<>();

	/** The record metadata the connector takes; read from the library, not stored. */
	@XmlTransient
	private DataRecordMetadata dataRecordMetadata;
	/** Whether the connector's subgraph has an output port for rejected records; not stored. */
	@XmlTransient
	private Boolean subgraphHasRejectPort;

	WConnectorTarget() {
	}

	public WConnectorTarget(String name) {
		super(name);
	}

	@Override
	public String getLibraryCode() {
		return libraryCode;
	}

	public void setLibraryCode(String libraryCode) {
		this.libraryCode = libraryCode;
	}

	@Override
	public String getConnectorPath() {
		return connectorPath;
	}

	public void setConnectorPath(String connectorPath) {
		this.connectorPath = connectorPath;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters != null ? new TreeMap<>(parameters) : new TreeMap<>();
	}

	public DataRecordMetadata getDataRecordMetadata() {
		return dataRecordMetadata;
	}

	public void setDataRecordMetadata(DataRecordMetadata dataRecordMetadata) {
		this.dataRecordMetadata = dataRecordMetadata;
	}

	public Boolean getSubgraphHasRejectPort() {
		return subgraphHasRejectPort;
	}

	public void setSubgraphHasRejectPort(Boolean subgraphHasRejectPort) {
		this.subgraphHasRejectPort = subgraphHasRejectPort;
	}
}
