/*
 * Stand-in for the ETL engine's MSubgraph: the in-memory graph a wrangler job is converted to
 * (components, edges and record metadata), written as an engine subgraph file (.sgrf).
 */
package org.jetel.wrangler.graph.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jetel.enums.EdgeDebugMode;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.metadata.DataRecordMetadataXMLReaderWriter;
import org.jetel.wrangler.job.model.exception.ConversionException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MSubgraph {

	private final String name;
	private final Map<String, String> properties = new LinkedHashMap<>();
	private final Map<String, DataRecordMetadata> metadata = new LinkedHashMap<>();
	private final List<MComponent> components = new ArrayList<>();
	private final Map<String, MEdge> edges = new LinkedHashMap<>();

	public MSubgraph(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Graph parameters written to the file. */
	public Map<String, String> getProperties() {
		return properties;
	}

	/** Registers the metadata under the id and returns the id. */
	public String addMetadata(String id, DataRecordMetadata recordMetadata) {
		metadata.put(id, recordMetadata);
		return id;
	}

	public MComponent addComponent(MComponent component) {
		components.add(component);
		return component;
	}

	public List<MComponent> getComponents() {
		return Collections.unmodifiableList(components);
	}

	public MEdge addEdge(MEdge edge) {
		edges.put(edge.getId(), edge);
		return edge;
	}

	/** The edge of the id, or null. */
	public MEdge getEdge(String id) {
		return edges.get(id);
	}

	public List<MEdge> getEdges() {
		return new ArrayList<>(edges.values());
	}

	/** Writes the graph as an engine subgraph file, replacing the file. */
	public void persistToFile(File file) {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new ConversionException("Cannot create directory " + parent);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			write(out);
		} catch (IOException e) {
			throw new ConversionException("Cannot write graph " + file, e);
		}
	}

	/** Writes the graph XML to the stream. */
	public void write(OutputStream out) throws IOException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element graph = doc.createElement("Graph");
			graph.setAttribute("name", name);
			graph.setAttribute("nature", "subgraph");
			doc.appendChild(graph);

			Element global = doc.createElement("Global");
			graph.appendChild(global);
			for (Map.Entry<String, DataRecordMetadata> entry : metadata.entrySet()) {
				Element m = doc.createElement("Metadata");
				m.setAttribute("id", entry.getKey());
				m.appendChild(DataRecordMetadataXMLReaderWriter.toElement(entry.getValue(), doc));
				global.appendChild(m);
			}
			Element graphParameters = doc.createElement("GraphParameters");
			for (Map.Entry<String, String> p : properties.entrySet()) {
				Element gp = doc.createElement("GraphParameter");
				gp.setAttribute("name", p.getKey());
				gp.setAttribute("value", p.getValue());
				graphParameters.appendChild(gp);
			}
			global.appendChild(graphParameters);

			Element phase = doc.createElement("Phase");
			phase.setAttribute("number", "0");
			graph.appendChild(phase);
			for (MComponent component : components) {
				Element node = doc.createElement("Node");
				node.setAttribute("id", component.getId());
				node.setAttribute("guiName", component.getName());
				node.setAttribute("type", component.getType());
				for (Map.Entry<String, String> a : component.getAttributes().entrySet()) {
					node.setAttribute(a.getKey(), a.getValue());
				}
				phase.appendChild(node);
			}
			for (MEdge edge : edges.values()) {
				Element e = doc.createElement("Edge");
				e.setAttribute("id", edge.getId());
				e.setAttribute("fromNode", edge.getFrom().getId() + ":" + edge.getFromPort());
				e.setAttribute("toNode", edge.getTo().getId() + ":" + edge.getToPort());
				if (edge.getMetadataId() != null) {
					e.setAttribute("metadata", edge.getMetadataId());
				}
				if (edge.getDebugMode() != EdgeDebugMode.OFF) {
					e.setAttribute("debugMode", edge.getDebugMode().name());
				}
				phase.appendChild(e);
			}

			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(doc), new StreamResult(out));
		} catch (ParserConfigurationException | TransformerException e) {
			throw new IOException("Cannot write graph " + name, e);
		}
	}
}
