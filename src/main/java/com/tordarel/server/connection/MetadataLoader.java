/*
 * Builds the API Metadata list for every Metadata element in a graph document, indexed by its id
 * attribute. When a graph is given, each id is looked up in the graph's metadata, and the
 * element's fileURL is passed on as the location. Without a graph the elements are parsed
 * directly, and any external (fileURL) metadata makes the call fail. Entries that cannot be found,
 * parsed or converted are skipped.
 */
package com.tordarel.server.connection;

import com.tordarel.server.api.inspector.generated.v1.model.Metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetel.graph.TransformationGraph;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.metadata.DataRecordMetadataXMLReaderWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MetadataLoader {

	private static final String METADATA_ELEMENT = "Metadata";
	private static final String ID_ATTR = "id";
	private static final String FILE_URL_ATTR = "fileURL";

	/**
	 * document must be non-null. graph picks the strategy.
	 */
	public List<Metadata> toMetadataList(Document document, TransformationGraph graph) {
		Objects.requireNonNull(document);
		if (graph != null) {
			return collectFromGraph(document, graph);
		}
		return collectWithoutGraph(document);
	}

	private List<Metadata> collectFromGraph(Document document, TransformationGraph graph) {
		List<Metadata> result = new ArrayList<>();
		Map<String, Element> elementMap = indexMetadataElements(document);
		for (Map.Entry<String, Element> entry : elementMap.entrySet()) {
			String metadataId = entry.getKey();
			DataRecordMetadata metadata = graph.getDataRecordMetadata(metadataId);
			Element element = entry.getValue();
			// Ids the graph does not know are skipped without a warning.
			if (metadata != null) {
				Metadata m = MetadataConverter.toMetadata(metadataId, metadata, getFileUrl(element));
				if (m != null) {
					result.add(m);
				}
			}
		}
		return result;
	}

	private List<Metadata> collectWithoutGraph(Document document) {
		List<Metadata> result = new ArrayList<>();
		Map<String, Element> elementMap = indexMetadataElements(document);
		DataRecordMetadataXMLReaderWriter metadataReader = new DataRecordMetadataXMLReaderWriter();
		for (Map.Entry<String, Element> entry : elementMap.entrySet()) {
			String metadataId = entry.getKey();
			Element element = entry.getValue();
			// Throws on the first external metadata found, so no list is returned even if other
			// entries are inline.
			if (getFileUrl(element) != null) {
				throw new IllegalArgumentException("External metadata cannot be loaded without graph runtime context.");
			}
			DataRecordMetadata metadata = metadataReader.parseMetadata(element);
			if (metadata != null) {
				Metadata m = MetadataConverter.toMetadata(metadataId, metadata, null);
				if (m != null) {
					result.add(m);
				}
			}
		}
		return result;
	}

	/**
	 * Returns null when the node is null or has no fileURL attribute.
	 */
	private String getFileUrl(Node element) {
		String fileUrl = null;
		if (element != null) {
			Node fileUrlAttr = element.getAttributes().getNamedItem(FILE_URL_ATTR);
			if (fileUrlAttr != null) {
				fileUrl = fileUrlAttr.getNodeValue();
			}
		}
		return fileUrl;
	}

	private Map<String, Element> indexMetadataElements(Document document) {
		Map<String, Element> result = new LinkedHashMap<>();
		// Matches Metadata elements at any depth, in document order. An element without an id
		// attribute makes the next lines throw NullPointerException. For a repeated id, the later
		// element replaces the earlier one but keeps the earlier position in the map.
		NodeList nodeList = document.getElementsByTagName(METADATA_ELEMENT);
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			String id = node.getAttributes().getNamedItem(ID_ATTR).getNodeValue();
			Element element = (Element) node;
			result.put(id, element);
		}
		return result;
	}

}
