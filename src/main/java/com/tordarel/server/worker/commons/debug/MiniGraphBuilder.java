package com.tordarel.server.worker.commons.debug;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jetel.component.ComponentFactory;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.graph.TransformationGraph;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataFieldType;
import org.jetel.metadata.DataRecordMetadata;
import org.w3c.dom.Document;

/**
 * Base of the mini graph builders: parses the job XML into a document the subclass reduces, and
 * completes the created graph with a view reader.
 */
public abstract class MiniGraphBuilder implements MiniGraphGenerator {

	private static final long serialVersionUID = -3152276180785402468L;

	/**
	 * Parses the job XML (external entities are not resolved).
	 * 
	 * @throws JetelRuntimeException when the XML cannot be parsed
	 */
	public Document parseGraph(InputStream is, MiniGraphOptions options) throws JetelRuntimeException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Element names are matched exactly as written, prefixes included.
			factory.setNamespaceAware(false);
			// Entity references stay as nodes rather than being replaced by their text.
			factory.setExpandEntityReferences(false);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// Any document with a DOCTYPE declaration fails to parse and ends in the
			// JetelRuntimeException below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(is);
		} catch (Exception e) {
			// The job URL is appended only when the options carry one; the parser's exception is
			// kept as the cause.
			throw new JetelRuntimeException("Could not parse graph XML" + (options != null && options.getJobUrl() != null ? " " + options.getJobUrl() : ""), e);
		}
	}

	/**
	 * Adds the view reader (and the components feeding it) to the graph.
	 * 
	 * @param main {@code true} when the viewed component is to be allocated to the cluster node
	 *        named by the options
	 */
	public abstract ViewReader buildViewGraph(TransformationGraph graph, MiniGraphOptions options, boolean main);

	/** name of the sequence field the counter component puts before the viewed fields */
	public static final String COUNTER_FIELD_NAME = "_record_number_";

	/** ID of the counter component */
	public static final String COUNTER_COMPONENT_ID = "_counter_";

	/**
	 * Creates the metadata of the counter output: a long sequence field followed by copies of the
	 * viewed fields.
	 */
	protected static DataRecordMetadata createCounterMetadata(TransformationGraph graph, DataRecordMetadata viewedMetadata) {
		// The name is derived from the viewed metadata, e.g. "orders" gives "_counter_orders".
		DataRecordMetadata counterMetadata = new DataRecordMetadata("_counter_" + viewedMetadata.getName());
		// The sequence field comes first, so viewed field i sits at index i + 1 of the counter
		// output.
		counterMetadata.addField(new DataFieldMetadata(COUNTER_FIELD_NAME, DataFieldType.LONG, null));
		for (int i = 0; i < viewedMetadata.getNumFields(); i++) {
			// Viewed fields follow in their original order, each added through duplicate().
			counterMetadata.addField(viewedMetadata.getField(i).duplicate());
		}
		return counterMetadata;
	}

	/**
	 * Creates the component numbering the viewed records (from 1), see
	 * {@link ViewGraphBuilder.SequenceTransform}.
	 */
	protected static org.jetel.graph.Node createCounterComponent(TransformationGraph graph) {
		// The argument and type arrays are positional: each argument's class is at the same index.
		return ComponentFactory.createComponent(graph, "REFORMAT",
				new Object[] { COUNTER_COMPONENT_ID, new ViewGraphBuilder.SequenceTransform() },
				new Class<?>[] { String.class, ViewGraphBuilder.SequenceTransform.class });
	}

	@Override
	public Document createGraphDocument(InputStream jobXml, MiniGraphOptions options) {
		return parseGraph(jobXml, options);
	}

	@Override
	public MiniGraphExecution prepareExecution(TransformationGraph graph, MiniGraphOptions options, boolean clusterEnabled) {
		// clusterEnabled is passed on as the builder's main flag.
		return new MiniGraphExecution(buildViewGraph(graph, options, clusterEnabled));
	}
}
