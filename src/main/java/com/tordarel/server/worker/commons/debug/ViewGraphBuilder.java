/*
 * Turns a graph definition into a pruned graph that runs one chosen component and streams its
 * first output to a caller. First the parsed XML is cut down to the phases holding that component,
 * and within them to the component and its outgoing edges, with each edge target replaced by a
 * TRASH node. Then, on the built TransformationGraph, the component's phase is emptied and every
 * other phase dropped. Port 0 is wired through a counter and an optional filter into a
 * RecordBufferNode, and every other output port goes to its own TRASH component. The caller reads
 * records from the returned node, which buffers them in a bounded queue until polled.
 */
package com.tordarel.server.worker.commons.debug;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetel.component.ComponentFactory;
import org.jetel.component.DataRecordTransform;
import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.enums.EnabledEnum;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.GraphConfigurationException;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.exception.TransformException;
import org.jetel.graph.Edge;
import org.jetel.graph.InputPort;
import org.jetel.graph.OutputPort;
import org.jetel.graph.Phase;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.distribution.EngineComponentAllocation;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.SynchronizeUtils;
import org.jetel.util.string.StringUtils;
import org.jetel.util.string.UnicodeBlanks;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A graph builder for component view. The view graph:
 * 
 * <pre>
 * (viewed component) - (counter component) - VIEW_READER
 *                                          \ (optional - filter component) - VIEW_READER
 * 
 * This is all set up in a single phase, where all the other components
 * are removed, since they are not needed for viewing.
 * 
 * Additionally, all output ports of the viewed component, except the first one, are 
 * connected to TRASH components.
 * </pre>
 */
public class ViewGraphBuilder extends MiniGraphBuilder {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared singleton; the private constructor below means this is the only instance.
	 */
	public final static ViewGraphBuilder INSTANCE = new ViewGraphBuilder();
	
	private ViewGraphBuilder() {
	}
	
	@Override
	public Document parseGraph(InputStream is, MiniGraphOptions options) throws JetelRuntimeException {
		// The DOM pruning below runs on the document the superclass produced, before any runtime
		// graph objects exist.
		Document document = super.parseGraph(is, options);
		
		//remove everything except the selected component, including lookup tables
		keepOnlyComponent(document, options);

		return document;
	}

	/**
	 * Phases without the viewed component are collected first and detached only after the loop, so
	 * the phase NodeList is not changed while it is walked. Every surviving phase is numbered 0.
	 * If no phase holds the component, every phase is removed.
	 */
	private static void keepOnlyComponent(Document document, MiniGraphOptions options) throws JetelRuntimeException {
		List<Node> trashNodes = new ArrayList<Node>();
		
		NodeList phaseNodes = document.getElementsByTagName("Phase");
		for (int i = 0; i < phaseNodes.getLength(); i++) {
			Node phaseNode = phaseNodes.item(i);
			// filterNodes edits every phase it is given, including those removed afterwards.
			if (!filterNodes(document, phaseNode, options)) {
				//phase does not contain the viewed component - remove it completely
				trashNodes.add(phaseNode);
			} else {
				//renumber the remaining phase to 0
				((Element) phaseNode).setAttribute("number", "0");
			}
		}
		
		NodeList graphNodes = document.getElementsByTagName("Graph");
		if (graphNodes == null || graphNodes.getLength() == 0) {
			throw new JetelRuntimeException("Graph XML invalid, the \"Graph\" element was not found");
		}
		Element graphElement = (Element) graphNodes.item(0);
		
		// Exactly one Global element is required; zero or several both fail with the same message.
		NodeList globalNodes = graphElement.getElementsByTagName("Global");
		if (globalNodes == null || globalNodes.getLength() != 1) {
			throw new JetelRuntimeException("Graph XML invalid, the \"Global\" element was not found");
		}
		Element globalElement = (Element) globalNodes.item(0);
		
		// All lookup tables are dropped, whichever components refer to them.
		NodeList lookupTableNodes = globalElement.getElementsByTagName("LookupTable");
		//the node list is live, so remove from the end
		for (int i = lookupTableNodes.getLength() - 1; i >= 0; i--) {
			globalElement.removeChild(lookupTableNodes.item(i));
		}
		
		//remove the phases which do not contain the viewed component
		for (Node trashNode : trashNodes) {
			graphElement.removeChild(trashNode);
		}
	}
	
	/**
	 * Returns true when this phase holds a Node whose id equals the viewed component id. Removals
	 * and additions are buffered and applied after the loop, because childNodes is live and would
	 * shift under the index.
	 */
	private static boolean filterNodes(Document document, Node phaseNode, MiniGraphOptions options) throws JetelRuntimeException {
		boolean foundComponent = false;
		List<Node> trashNodes = new ArrayList<Node>();
		List<Node> addNodes = new ArrayList<Node>();
		
		NodeList childNodes = phaseNode.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node item = childNodes.item(i);
			String nodeName = item.getNodeName();
			
			if (nodeName.equals("Node")) {
				Node nodeId = item.getAttributes().getNamedItem("id");
				if (nodeId == null) {
					throw new JetelRuntimeException("Component without an ID encountered");
				}
				// Node ids are compared exactly (case-sensitive) with options.getComponentId().
				if (!nodeId.getNodeValue().equals(options.getComponentId())) {
					//only this component is viewed, remove all other nodes
					trashNodes.add(item);
				} else {
					//keep the viewed component and explicitly enable it
					Node enabledAttr = item.getAttributes().getNamedItem("enabled");
					// The attribute is overwritten only when present; a component without an
					// enabled attribute is left as it is.
					if (enabledAttr != null) {
						enabledAttr.setTextContent("enabled");
					}

					foundComponent = true;
				}
			} else if (nodeName.equals("Edge")) {
				//remove all edges which do not lead from the viewed component
				Node edgeId = item.getAttributes().getNamedItem("id");
				if (edgeId == null) {
					throw new JetelRuntimeException("Edge without an ID encountered");
				}
				String edgeIdValue = edgeId.getNodeValue();
				
				Node fromNode = item.getAttributes().getNamedItem("fromNode");
				if (fromNode == null) {
					throw new JetelRuntimeException("Edge (" + edgeIdValue + ") does not have the \"fromNode\" attribute");
				}
				String fromNodeValue = fromNode.getNodeValue();
				// Edge endpoints have the form "componentId:port", so "READER0:1" becomes
				// "READER0". A value without a colon makes lastIndexOf return -1 and substring
				// throw.
				fromNodeValue = fromNodeValue.substring(0, fromNodeValue.lastIndexOf(":"));
				
				Node toNode = item.getAttributes().getNamedItem("toNode");
				if (toNode == null) {
					throw new JetelRuntimeException("Edge (" + edgeIdValue + ") does not have the \"toNode\" attribute");
				}
				String toNodeValue = toNode.getNodeValue();
				toNodeValue = toNodeValue.substring(0, toNodeValue.lastIndexOf(":"));
				
				// Edges from the viewed component are kept, so their targets must still exist;
				// since the real target nodes are removed above, a TRASH node with the same id
				// stands in for each.
				if (!fromNodeValue.equals(options.getComponentId())) {
					//remove all edges not leading from the viewed component
					trashNodes.add(item);
				} else {
					//fromNode is the viewed component!
					
					//create a trash component on this edge
					Element trashComponentElement = document.createElement("Node");
					addNodes.add(trashComponentElement);
					trashComponentElement.setAttribute("id", toNodeValue);
					trashComponentElement.setAttribute("type", "TRASH");
				}
			}
		}
		for (Node trashNode : trashNodes) {
			phaseNode.removeChild(trashNode);
		}
		for (Node addNode : addNodes) {
			phaseNode.appendChild(addNode);
		}
		
		return foundComponent;
	}

	/**
	 * The view chain is component port 0, then the counter, then the filter if any, then the
	 * RecordBufferNode. Everything else in the graph is removed first by isolatePhase.
	 */
	@Override
	public ViewReader buildViewGraph(TransformationGraph graph, MiniGraphOptions options, boolean main) {
		String componentId = options.getComponentId();
		String filterExpression = options.getFilterExpression();

		org.jetel.graph.Node component = graph.getNodes().get(componentId);
		if (component == null) {
			throw new JetelRuntimeException("Component " + componentId + " not found");
		}
		component.setEnabled(EnabledEnum.ENABLED);
		// Only the main graph gets a cluster node allocation.
		if (main) {
			//allocate the component to the requested cluster node
			component.setAllocation(EngineComponentAllocation.createClusterNodesAllocation(Arrays.asList(options.getClusterNodeId())));
		}
		// The phase is read before isolatePhase empties it; the new nodes are added back to this
		// same object.
		Phase phase = component.getPhase();

		// Options metadata takes precedence; otherwise the first output port must carry metadata
		// or firstOutputMetadata throws.
		DataRecordMetadata dataRecordMetadata = options.getMetadata();
		if (dataRecordMetadata == null) {
			dataRecordMetadata = firstOutputMetadata(component);
		}
		DataRecordMetadata counterMetadata = createCounterMetadata(graph, dataRecordMetadata);
		
		isolatePhase(graph, component);
		
		org.jetel.graph.Node counter = createCounterComponent(graph);
		
		org.jetel.graph.Node filter = null;
		// Whitespace-only expressions count as blank here, so no filter is created for them.
		if (!UnicodeBlanks.isBlank(filterExpression)) {
			filter = createFilterComponent(graph, filterExpression);
		}
		
		int skipRecords = 0;
		// The counter numbers records from 1, so startRecord 5 gives skipRecords 4 and the first
		// buffered record carries sequence 5. Zero or negative start values skip nothing.
		if (options.getStartRecord() > 0) {
			//counter output starts with 1
			skipRecords = options.getStartRecord() - 1;
		}
		// The reader is given the counter metadata, not the component's, because records reach it
		// after the counter stage.
		RecordBufferNode viewReader = new RecordBufferNode("_view_reader_", skipRecords);
		viewReader.setMetadata(counterMetadata);
		
		Edge readerCounterEdge = new Edge("_edge_reader_counter_", dataRecordMetadata);
		// Port 0 is rebound here after isolatePhase deleted the phase's old edges.
		component.addOutputPort(0, readerCounterEdge);
		counter.addInputPort(0, readerCounterEdge);
		
		//phase contains only "important" components
		List<Edge> edges = new ArrayList<Edge>();
		edges.add(readerCounterEdge);
		
		// Counter output feeds either the filter or the reader directly, so the reader always has
		// exactly one input on port 0.
		if (filter != null) {
			Edge counterFilterEdge = new Edge("_edge_counter_filter_", counterMetadata);
			Edge filterReaderEdge = new Edge("_edge_filter_to_view_reader_", counterMetadata);
			edges.add(counterFilterEdge);
			edges.add(filterReaderEdge);
			
			
			counter.addOutputPort(0, counterFilterEdge);
			filter.addInputPort(0, counterFilterEdge);
			
			filter.addOutputPort(0, filterReaderEdge);
			viewReader.addInputPort(0, filterReaderEdge);
		} else {
			Edge counterReaderEdge = new Edge("_edge_counter_to_view_reader_", counterMetadata);
			edges.add(counterReaderEdge);
			
			counter.addOutputPort(0, counterReaderEdge);
			viewReader.addInputPort(0, counterReaderEdge);
		}
		
		List<org.jetel.graph.Node> trashNodes = new ArrayList<org.jetel.graph.Node>();
		List<Edge> trashEdges = new ArrayList<Edge>();
		//connect trash nodes to the viewed component
		addTrashOutputs(component, trashNodes, trashEdges);
		
		// Nodes go into the phase and edges into the graph only after all ports are wired; any
		// GraphConfigurationException is rethrown unchecked.
		try {
			phase.addNode(component);
			phase.addNode(counter);
			if (filter != null) {
				phase.addNode(filter);
			}
			phase.addNode(viewReader);
			phase.addAllNodes(trashNodes);
			
			graph.addAllEdges(edges);
			graph.addAllEdges(trashEdges);
			
			graph.addDataRecordMetadata(counterMetadata);
		} catch (GraphConfigurationException e) {
			throw new JetelRuntimeException(e);
		}
		return viewReader;
	}
	
	/**
	 * Node and edge collections are copied before iteration, because deleteNode and deleteEdge
	 * change the maps being walked. The viewed component is the only node left in its phase.
	 */
	private static void isolatePhase(TransformationGraph graph, org.jetel.graph.Node component) {
		Phase originalPhase = component.getPhase();
		for (org.jetel.graph.Node phaseNode: new ArrayList<org.jetel.graph.Node>(originalPhase.getNodes().values())) {
			if (phaseNode != component) {
				originalPhase.deleteNode(phaseNode);
			}
		}
		for (Edge phaseEdge: new ArrayList<Edge>(originalPhase.getEdges().values())) {
			originalPhase.deleteEdge(phaseEdge);
		}
		for (Phase phase: graph.getPhases()) {
			if (phase != originalPhase) {
				try {
					graph.removePhase(phase);
				} catch (GraphConfigurationException e) {
					throw new JetelRuntimeException(e);
				}
			}
		}
	}
	
	private static DataRecordMetadata firstOutputMetadata(org.jetel.graph.Node component) {
		Collection<OutputPort> ports = component.getOutPorts();
		if (ports.size() < 1) {
			throw new JetelRuntimeException("Component must have at least 1 output port");
		}
		
		// The first port in getOutPorts iteration order is used.
		OutputPort port = ports.iterator().next();
		DataRecordMetadata result = port.getMetadata();
		if (result == null) {
			throw new JetelRuntimeException("The first output port must have metadata assigned");
		}
		
		return result;
	}

	private static org.jetel.graph.Node createFilterComponent(TransformationGraph graph, String filterExpression) {
		// An empty expression becomes "1 == 1", which lets every record through.
		String transform = !StringUtils.isEmpty(filterExpression) ? filterExpression : "1 == 1";
		
		// The component is built by ComponentFactory with the constructor signature (String id,
		// String expression).
		org.jetel.graph.Node filter = ComponentFactory.createComponent(
				graph,
				"EXT_FILTER",
				new Object[] {
						"_filter_", //id
						transform //filter expression
						},
				new Class[] {
						String.class, //id
						String.class //filter expression
						});
		if (transform == null) {
			filter.setEnabled(EnabledEnum.PASS_THROUGH.toString());
		}
		return filter;
	}

	/**
	 * Port 0 is skipped because it carries the view edge. Each later port i gets a TRASH node
	 * "_trash_i_" and an edge "_edge_trash_i_" using that port's metadata, and the nodes and edges
	 * are returned through the two lists for the caller to register.
	 */
	private static void addTrashOutputs(org.jetel.graph.Node component, List<org.jetel.graph.Node> trashNodes, List<Edge> createdEdges) {
		Collection<OutputPort> outPorts = component.getOutPorts();
		int i = 0;
		for (OutputPort outPort : outPorts) {
			// i counts ports in iteration order and is used below as the output port number.
			if (i == 0) {
				i++;
				continue;
			}
			org.jetel.graph.Node trashNode = ComponentFactory.createComponent(
					component.getGraph(),
					"TRASH",
					new Object[] {
							"_trash_" + i + "_", //id
							},
					new Class[] {
							String.class //id
							});
			trashNodes.add(trashNode);
			
			// A port without metadata aborts the whole build, naming the port by its counter
			// value.
			DataRecordMetadata metadata = outPort.getMetadata();
			if (metadata == null) {
				throw new JetelRuntimeException("Output connector {" + i + "} does not have any metadata assigned.");
			}
			
			try {
				Edge edge = new Edge("_edge_trash_" + i + "_", metadata);
				createdEdges.add(edge);
				
				component.addOutputPort(i, edge);
				trashNode.addInputPort(0, edge);
			} catch (Exception e) {
				throw new JetelRuntimeException(e);
			}
			
			i++;
		}
	}
	
	/**
	 * Prepends a running sequence number to each record; the target record needs one field more
	 * than the source.
	 */
	static class SequenceTransform extends DataRecordTransform {

		private long counter;
		
		@Override
		public void preExecute() throws ComponentNotReadyException {
			super.preExecute();
			// Reset on each preExecute so every run numbers records from 1.
			counter = 0;
		}
		
		@Override
		public int transform(DataRecord[] source, DataRecord[] target) throws TransformException {
			for (int i = 0; i < source.length; i++) {
				DataRecord sourceRecord = source[i];
				DataRecord targetRecord = target[i];
				// Pre-increment makes the first record get 1, which is what the skipRecords
				// arithmetic in buildViewGraph expects.
				targetRecord.getField(0).setValue(++counter);
				// Source field j is copied to target field j + 1, since field 0 holds the counter.
				for (int j = 0; j < sourceRecord.getNumFields(); j++) {
					targetRecord.getField(j + 1).setValue(sourceRecord.getField(j));
				}
			}
			return 0;
		}
		
	}
	
	/**
	 * Terminal graph node that turns pushed records into pulled ones: execute fills a bounded
	 * queue from input port 0 and pollRecord drains it from another thread.
	 */
	public static class RecordBufferNode extends org.jetel.graph.Node implements ViewReader {

		/**
		 * With a full queue execute blocks on put, so the graph advances no faster than the caller
		 * polls.
		 */
		private static final int QUEUE_CAPACITY = 32;
		private static final int POLL_INTERVAL_MS = 1000;
		
		private final int skipRecords;
		private InputPort inputPort;
		private DataRecordMetadata metadata;
		private DataRecord currentRecord;
		private BlockingQueue<DataRecord> queue;
		/**
		 * Gets a permit from signalFinished; awaitFinished waits for it.
		 */
		private Semaphore doneSignal = new Semaphore(0);
		private volatile boolean finished;
		
		public RecordBufferNode(String id, int skipRecords) {
			super(id);
			this.skipRecords = skipRecords;
		}
		
		/**
		 * Fails unless input port 0 is connected. The queue and the reusable read record exist
		 * only after init, so execute and pollRecord need it first.
		 */
		@Override
		public void init() throws ComponentNotReadyException {
			if (isInitialized()) return;
			
			if (inPorts.size() < 1) {
				throw new ComponentNotReadyException("At least one input port has to be defined!");
			}
			
			queue = new ArrayBlockingQueue<DataRecord>(QUEUE_CAPACITY);
			inputPort = getInputPort(0);
			metadata = inputPort.getMetadata();
			currentRecord = DataRecordFactory.newRecord(metadata);
			
			signalFinished();
		}

		@Override
		protected Result execute() throws Exception {
            boolean moreRecords = true;
            int index = 0;
            while (moreRecords && runIt) {
            	// currentRecord is reused for every read, which is why records are duplicated
            	// before they are queued.
            	DataRecord record = inputPort.readRecord(currentRecord);
            	
                if (record == null) {
                    moreRecords = false;
                } else {
                	// index counts every record read, so with skipRecords 4 the records numbered 1
                	// to 4 are dropped and the 5th is the first queued.
                	index++;
                	//the first skipRecords records are dropped
                	if (index > skipRecords) {
                		// Blocks while the queue holds QUEUE_CAPACITY records.
                		queue.put(currentRecord.duplicate());
                		currentRecord.reset();
                	}
                }

                SynchronizeUtils.cloverYield();
            }
            //graph is finishing, wait until the queue is emptied, so that VIEW_READER can poll the data
            synchronized(queue) {
	            // After input ends, execute does not return until the caller has drained the
	            // queue; the timed wait rechecks emptiness every 100 ms.
	            while (!queue.isEmpty()) {
	            	queue.wait(100);
	            }
            }
            return Result.FINISHED_OK;
		}
		
		@Override
		public synchronized void free() {
			super.free();
			signalFinished();
		}
		
		@Override
		public DataRecordMetadata getMetadata() {
			return metadata;
		}
		
		public void setMetadata(DataRecordMetadata metadata) {
			this.metadata = metadata;
		}
		
		/**
		 * wait is in milliseconds. While more than POLL_INTERVAL_MS remains and the run is not
		 * stopped, it polls in 1 s slices and rechecks the run state between them. For example,
		 * wait 2500 gives two 1 s polls (2500 to 1500 to 500), then one final 500 ms poll; a null
		 * from that poll throws TimeoutException.
		 */
		@Override
		public DataRecord pollRecord(long wait) throws InterruptedException, TimeoutException {
			boolean finished = getRunResult().isStop();
			while (wait > POLL_INTERVAL_MS && !finished) {
				DataRecord result = queue.poll(POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
				if (result != null) {
					return result;
				}
				wait -= POLL_INTERVAL_MS;
				finished = getRunResult().isStop();
			}
			
			//wait <= POLL_INTERVAL_MS || finished
			
			if (finished) {
				// Once stopped, it returns at once with whatever is queued; null here means no
				// more data, not a timeout.
				return queue.poll();
			}
			
			DataRecord result = queue.poll(wait, TimeUnit.MILLISECONDS);
			if (result == null) {
				throw new TimeoutException();
			}
			return result;
		}
		
		@Override
		public Result getRunResult() {
			return getResultCode();
		}
		
		@Override
		public TransformationGraph getTransformationGraph() {
			return getGraph();
		}
		
		@Override
		public boolean isFinished() {
			return finished;
		}
		
		/**
		 * Returns true at once when finished is already set; otherwise waits up to timeout
		 * milliseconds for the permit from signalFinished.
		 */
		@Override
		public boolean awaitFinished(long timeout) throws InterruptedException {
			if (finished) {
				return true;
			}
			return doneSignal.tryAcquire(timeout, TimeUnit.MILLISECONDS);
		}
		
		/**
		 * The flag is set before the permit is released, so a waiter woken by the permit also sees
		 * isFinished as true.
		 */
		private void signalFinished() {
			finished = true;
			doneSignal.release();
		}
		
	}

}
