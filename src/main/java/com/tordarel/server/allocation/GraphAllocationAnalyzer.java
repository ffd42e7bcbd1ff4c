/*
 * Works out how a transformation graph's components are spread over cluster workers and records
 * the result as a TransformationPlan2. Both public entry points go through analyzeGraph, which
 * registers the graph context and then chooses a path. If clustering or partitioning is enabled,
 * PlanBuilder builds a plan. Otherwise it only rejects partitioning components and explicit
 * allocations, and returns null. PlanBuilder resolves an assignment for every node from its own
 * allocation, the sandbox URLs it uses, or its neighbours. It then balances the assignments,
 * validates them, and emits per-worker component plans with remote edges and edge types. Its
 * helper methods read the allocationGraph that allocateGraph fills, so they only work after that
 * call.
 */
package com.tordarel.server.allocation;

import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterJobLoadBalancer;
import com.tordarel.server.execution.TransformationGraphLoader;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxLocation;
import com.tordarel.server.persistent.User;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.worker.commons.cluster.ComponentPlan;
import com.tordarel.server.worker.commons.cluster.TransformationPlan2;
import com.tordarel.server.worker.commons.cluster.WorkerId;
import com.tordarel.server.worker.commons.cluster.WorkerPlan;
import com.tordarel.server.worker.commons.cluster.WorkerPlanUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.data.Defaults;
import org.jetel.graph.ContextProvider;
import org.jetel.graph.Edge;
import org.jetel.graph.InputPort;
import org.jetel.graph.Node;
import org.jetel.graph.OutputPort;
import org.jetel.graph.Phase;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.TransformationGraphAnalyzer;
import org.jetel.graph.analyse.GraphCycleInspector;
import org.jetel.graph.distribution.EngineComponentAllocation;
import org.jetel.util.ClusterUtils;
import org.jetel.util.GraphUtils;
import org.jetel.util.SubgraphUtils;
import org.jetel.util.file.FileUtils;
import org.jetel.util.file.SandboxUrlUtils;
import org.jetel.util.string.StringUtils;

/**
 * Analyses component allocations specified in graph, validates them and creates {@link TransformationPlan2} instance
 * describing how to distribute a graph on a cluster.
 * 
 */
public class GraphAllocationAnalyzer {

	/**
	 * Used only to log URLs from which allocateFromUrls could not derive an allocation.
	 */
	private static Logger log = Logger.getLogger(GraphAllocationAnalyzer.class);

	private SandboxManager2 sandboxManager;
	private ClusterInfoGatherer clusterInfoGatherer;
	private ClusterJobLoadBalancer clusterJobLoadBalancer;
	private TransformationGraphLoader transformationGraphManager;

	/**
	 * Creates and compacts allocation graph
	 */
	public TransformationPlan2 createPlan(TransformationGraph graph) {
		// Always validates, so the plan gets remote edges and edge types.
		return analyzeGraph(graph, true);
	}

	/**
	 * Loads the specified graph from given sandbox and creates allocation graph for it.
	 * 
	 * @param graphPath
	 *            path of the graph in the sandbox
	 * @param validate
	 *            whether the allocations are validated and remote edges are added
	 */
	public TransformationPlan2 createPlanForSandbox(User user, Sandbox sandbox, String graphPath, boolean validate) {
		// Declared outside the try so the finally block can release the graph whether analysis
		// succeeds or fails. If loading itself throws, freeGraph is called with null.
		TransformationGraph graph = null;
		TransformationPlan2 plan = null;
		try {
			graph = transformationGraphManager.loadGraphForUser(user, sandbox, graphPath);
			plan = analyzeGraph(graph, validate);
		} catch (Exception e) {
			// Every failure, including a GraphAllocationException from analysis, is wrapped again,
			// so callers get this message and must look at the cause for the element ids.
			throw new GraphAllocationException("Transformation analysis failed", e);
		} finally {
			transformationGraphManager.freeGraph(graph);
		}
		return plan;
	}

	private TransformationPlan2 analyzeGraph(TransformationGraph graph, boolean validate) {
		// The graph stays registered only while the analysis runs; the finally block unregisters
		// it on every exit path.
		ContextProvider.Context graphContext = ContextProvider.registerGraph(graph);
		TransformationPlan2 plan = null;
		try {
			// When neither cluster nor partitioning is enabled, plan stays null and the caller
			// receives null once checkNoPartitioning passes.
			if (clusterInfoGatherer.isClusterEnabled() || clusterInfoGatherer.isPartitioningEnabled()) {
				plan = new PlanBuilder(validate).buildPlan(graph);
			} else {
				checkNoPartitioning(graph);
			}
		} catch (GraphAllocationException e1) {
			// Rethrown unchanged so its message and element ids survive; any other exception is
			// wrapped with no message.
			throw e1;
		} catch (Exception e1) {
			throw new GraphAllocationException(e1);
		} finally {
			ContextProvider.unregister(graphContext);
		}
		return plan;
	}
	
	/**
	 * Throws on the first node that is a data partitioning component or that carries an explicit
	 * allocation other than neighbours. Nodes with no allocation pass.
	 */
	private void checkNoPartitioning(TransformationGraph graph) {
		for (Node node : graph.getNodes().values()) {
			if (ClusterUtils.isDataPartitioningComponent(node.getType())) {
				throw new GraphAllocationException("Data partitioning component '" + node + "'" + " cannot be used in environment with \"Data partitioning\" disabled.", node);
			}
			EngineComponentAllocation allocation = node.getAllocation();
			
			if (allocation != null && !allocation.isNeighboursAllocation()) {
				throw new GraphAllocationException("Component allocation cannot be used in environment with \"Data partitioning\" disabled. " + node + " has allocation " + allocation.toString() + ".", node);
			}
		}
	}
	
	/**
	 * Helps to create the transformation plan from given transformation graph.
	 * 
	 */
	private class PlanBuilder {

		/**
		 * Assignment of every node, filled by allocateGraph. The validation and edge-wiring
		 * helpers all read it.
		 */
		private WorkerAssignments allocationGraph;
		/**
		 * Set to true by allocateSandbox when any node is placed by a partitioned sandbox, and
		 * then copied into the plan.
		 */
		private boolean hasPartitionedSandbox;
		/**
		 * When false, the subjob check, allocation validation, remote edges and edge types are
		 * skipped, and an unknown sandbox code yields no assignment instead of an exception.
		 */
		private boolean validate = true;
		/**
		 * Base URL against which allocateFromUrls resolves relative component URLs.
		 */
		private URL contextUrl;

		public PlanBuilder(boolean validate) {
			this.validate = validate;
		}

		/**
		 * Creates the component allocations graph and based on it, creates transformation plan for given graph.
		 */
		public TransformationPlan2 buildPlan(TransformationGraph graph) {
			// Read from the caller's graph before it is replaced by the duplicate.
			contextUrl = graph.getRuntimeContext().getContextURL();
			// create the component graph of workers allocations
			TransformationGraph originalGraph = graph;
			// The analysis works on a duplicate, so setLocalNode and every later step touch the
			// copy and not originalGraph.
			graph = GraphUtils.duplicateGraph(originalGraph);
			if (validate) {
				checkSubJobAllocations(graph);
			}
			WorkerPlanUtils.setLocalNode(graph, clusterInfoGatherer.getNodeId());
			// Reset before allocateGraph, which may turn it on through allocateSandbox.
			hasPartitionedSandbox = false;
			allocationGraph = allocateGraph(graph);

			if (validate) {
				validateAllocations();
			}

			// create the transformation plan for each worker
			TransformationPlan2 transformationPlan = new TransformationPlan2(getPhaseNums(graph));
			// With no workers anywhere, the plan carries only phase numbers.
			if (!allocationGraph.hasNoWorkers()) { // if there are no allocations,
													// create plan without worker plans (corresponds to no
													// partitioning)
				for (NodeAssignment assignment : allocationGraph.getAssignments().values()) {
					// Position of the worker in the assignment's ordered worker list. It serves as
					// the instance index and as the index into neighbouring assignments: with
					// workers [A, B, C], B gets index 1.
					int workerIdx = 0;
					for (WorkerId workerId : assignment.getWorkers()) { // it's in reality just taking the single
															// transformation plan and it's positions in partition
						ComponentPlan cmplPlan = transformationPlan.getWorkerPlan(workerId).addComponentPlan(assignment.getNode().getId(), workerIdx, assignment.getWorkerCount());

						if (validate) {
							// add node plans with remote edges
							addRemoteEdges(workerId, cmplPlan, assignment, workerIdx);
						}
						workerIdx++;
					}
				}
			}
			transformationPlan.setHasPartitionedSandbox(hasPartitionedSandbox);
			
			if (validate) {
				// Runs last because it needs the worker plans that were completed above.
				addEdgeTypes(graph, transformationPlan);
			}
			
			return transformationPlan;
		}
		
		/**
		 * Builds a separate graph per worker from its WorkerPlan and analyses edge types locally.
		 * It then inspects cycles across all worker graphs at once through ClusterGraphProvider,
		 * and only after that stores each edge's type in that worker's plan.
		 */
		private void addEdgeTypes(TransformationGraph origGraph, TransformationPlan2 transformationPlan) {
			Map<WorkerId, TransformationGraph> graphs = new LinkedHashMap<WorkerId, TransformationGraph>();
			for (Map.Entry<WorkerId, WorkerPlan> entry : transformationPlan.getWorkerPlans().entrySet()) {
				TransformationGraph g = WorkerPlanUtils.createWorkerGraph(GraphUtils.duplicateGraph(origGraph), entry.getValue());
				TransformationGraphAnalyzer.analyseEdgeTypes(g, null);
				graphs.put(entry.getKey(), g);
			}
			GraphCycleInspector inspector = new GraphCycleInspector(new ClusterGraphProvider(transformationPlan, graphs));
			inspector.inspectGraph();
			
			// Edge types are read only after inspectGraph, so the stored values are those present
			// after the cross-worker inspection.
			for (Map.Entry<WorkerId, TransformationGraph> entry : graphs.entrySet()) {
				TransformationGraph g = entry.getValue();
				WorkerPlan plan = transformationPlan.getWorkerPlans().get(entry.getKey());
				for (Edge edge : g.getEdges().values()) {
					plan.setEdgeType(edge.getId(), edge.getEdgeType());
				}
			}
		}

		/**
		 * Phase numbers in the order getPhases returns them.
		 */
		private List<Integer> getPhaseNums(TransformationGraph graph){
			List<Integer> phaseNums = new ArrayList<Integer>();
			for (Phase phase : graph.getPhases()) {
				phaseNums.add(phase.getPhaseNum());
			}
			return phaseNums;
		}

		/**
		 * Wiring depends on the component's role. A partition takes its inputs normally and fans
		 * its output out to every reader instance. A gather fans in from every writer instance. A
		 * repartition and a regather use strided numbering on their output and input respectively.
		 * Any other component is wired 1-to-1 with its neighbours by worker index.
		 */
		private void addRemoteEdges(WorkerId workerId, ComponentPlan cmplPlan, NodeAssignment assignment, int workerIdx) {
			if (assignment.isPartition()) { // node == partition
				// add node's input edges
				addInputEdges(workerId, cmplPlan, assignment, workerIdx);
				// add edges from partition to all his other instances
				addFanOutEdges(workerId, cmplPlan, assignment, workerIdx);
				// skip the remaining edges
				return;
			} else if (assignment.isGather()) {
				// add edges from all other nodes to gather
				addFanInEdges(workerId, cmplPlan, assignment, workerIdx);
				// add gather's output edges
				addOutputEdges(workerId, cmplPlan, assignment, workerIdx);
			} else if (assignment.isRepartition()) {
				// Repartition: inputs arrive 1-to-1, while every instance sends to every reader
				// instance.
				addInputEdges(workerId, cmplPlan, assignment, workerIdx);
				addOutputEdgesStrided(workerId, cmplPlan, assignment, workerIdx);
			} else if (assignment.isRegather()) {
				// Regather: every instance receives from every writer instance, while outputs
				// leave 1-to-1.
				addInputEdgesStrided(workerId, cmplPlan, assignment, workerIdx);
				addOutputEdges(workerId, cmplPlan, assignment, workerIdx);
			} else {
				// Ordinary component: both directions are 1-to-1 by worker index.
				addInputEdges(workerId, cmplPlan, assignment, workerIdx);
				addOutputEdges(workerId, cmplPlan, assignment, workerIdx);
			}
		}

		/**
		 * For each input port, looks up the writer's assignment and picks the writer instance
		 * feeding this one. A remote edge is added only when that instance runs on another worker;
		 * the same worker means a local edge. Example: this node has workers [A, B] and the writer
		 * has [A, C]; index 0 stays local and index 1 gets a remote edge from C.
		 */
		private void addInputEdges(WorkerId workerId, ComponentPlan cmplPlan, NodeAssignment assignment, int workerIdx) {
			for (InputPort inputPort : assignment.getNode().getInPorts()) {
				Node inputWriter = inputPort.getWriter();
				NodeAssignment inputAssignment = allocationGraph.getAssignment(inputWriter);
				int phaseNumber = inputWriter.getPhaseNum();
				// A partition writer has a single instance (validateAllocations requires a worker
				// count of 1), so its worker 0 feeds every instance of this node.
				if (inputAssignment.isPartition()) {
					// input on partition has only one instance
					// if it is on the same node we don't need to add it as remote
					WorkerId inputWorkerId = inputAssignment.getWorkers().get(0);
					if (!inputWorkerId.equals(workerId)) {
						cmplPlan.addInputRemoteEdge(workerIdx, inputPort.getEdge().getId(), inputPort.getInputPortNumber(), inputWorkerId, phaseNumber);
					}
				} else {
					// add remote input edge for each node which isn't this node
					WorkerId inputWorkerId = inputAssignment.getWorkers().get(workerIdx);
					if (!inputWorkerId.equals(workerId)) {
						cmplPlan.addInputRemoteEdge(workerIdx, inputPort, inputWorkerId, phaseNumber);
					}
				}
			}
		}

		/**
		 * Mirror of addInputEdges. A reader that is not a gather is matched by the same worker
		 * index. A gather reader has one instance, so every instance of this node sends to the
		 * gather's worker 0 using this node's phase.
		 */
		private void addOutputEdges(WorkerId workerId, ComponentPlan cmplPlan, NodeAssignment assignment, int workerIdx) {
			Node node = assignment.getNode();
			for (OutputPort outputPort : node.getOutPorts()) {
				NodeAssignment outputAssignment = allocationGraph.getAssignment(outputPort.getReader());
				if (!outputAssignment.isGather()) {
					// add remote output edge for each instance which isn't on this node
					WorkerId outputWorkerId = outputAssignment.getWorkers().get(workerIdx);
					if (!outputWorkerId.equals(workerId)) {
						cmplPlan.addOutputRemoteEdge(workerIdx, outputPort, outputWorkerId);
					}
				} else {
					// Gather has a single instance, add remote output edge to it if it runs on another worker
					WorkerId outputWorkerId = outputAssignment.getWorkers().get(0);
					if (!outputWorkerId.equals(workerId)) {
						cmplPlan.addOutputRemoteEdge(workerIdx, outputPort.getEdge().getId(), outputPort.getOutputPortNumber(), outputWorkerId,
								node.getPhaseNum());
					}
				}
			}
		}

		/**
		 * Only output port 0 is fanned out. One remote edge goes to each reader instance on
		 * another worker, and the reader's position is used both as the edge instance and as the
		 * target index. Example: readers on [A, B, C] and the partition on A give edges 1 and 2.
		 */
		private void addFanOutEdges(WorkerId workerId, ComponentPlan cmplPlan, NodeAssignment assignment, int workerIdx) {
			Node node = assignment.getNode();
			OutputPort inputOutputPort = node.getOutputPort(0);
			NodeAssignment inputOutputAssignment = allocationGraph.getAssignment(inputOutputPort.getReader());
			int outputWorkerIdx = 0;
			for (WorkerId outputWorkerId : inputOutputAssignment.getWorkers()) {
				if (!outputWorkerId.equals(workerId)) {
					cmplPlan.addOutputRemoteEdge(outputWorkerIdx, inputOutputPort.getEdge().getId(), outputWorkerIdx, outputWorkerId, node.getPhaseNum());
				}
				outputWorkerIdx++;
			}
		}

		/**
		 * Only input port 0 is read. One remote input edge comes from each writer instance on
		 * another worker, and the writer's position is used as the instance and source index.
		 */
		private void addFanInEdges(WorkerId workerId, ComponentPlan cmplPlan, NodeAssignment assignment, int workerIdx) {
			InputPort gatherInputPort = assignment.getNode().getInputPort(0);
			Node inputWriter = gatherInputPort.getWriter();
			NodeAssignment inputAssignment = allocationGraph.getAssignment(inputWriter);
			int phaseNumber = inputWriter.getPhaseNum();
			int inputWorkerIdx = 0;
			for (WorkerId inputWorkerId : inputAssignment.getWorkers()) {
				if (!inputWorkerId.equals(workerId)) {
					cmplPlan.addInputRemoteEdge(inputWorkerIdx, gatherInputPort.getEdge().getId(), inputWorkerIdx, inputWorkerId, phaseNumber);
				}
				inputWorkerIdx++;
			}
		}

		/**
		 * Every instance connects to every reader instance. The edge index workerIdx * readerCount
		 * + outputWorkerIdx keeps pairs distinct: with 2 repartition instances and 3 readers,
		 * instance 1 to reader 2 gets 1*3+2 = 5, out of the range 0..5.
		 */
		private void addOutputEdgesStrided(WorkerId workerId, ComponentPlan cmplPlan, NodeAssignment assignment, int workerIdx) {
			Node node = assignment.getNode();
			OutputPort outputPort = node.getOutputPort(0);
			NodeAssignment outputAssignment = allocationGraph.getAssignment(outputPort.getReader());
			int outputWorkerIdx = 0;
			for (WorkerId outputWorkerId : outputAssignment.getWorkers()) {
				if (!outputWorkerId.equals(workerId)) {
					cmplPlan.addOutputRemoteEdge(workerIdx * outputAssignment.getWorkers().size() + outputWorkerIdx, outputPort.getEdge().getId(), outputWorkerIdx,
							outputWorkerId, node.getPhaseNum());
				}
				outputWorkerIdx++;
			}
		}

		/**
		 * Every instance receives from every writer instance. The index inputWorkerIdx * thisCount
		 * + workerIdx uses the same numbering as addOutputEdgesStrided, with the writer's position
		 * first: writer 1 to regather instance 2 of 3 gives 1*3+2 = 5.
		 */
		private void addInputEdgesStrided(WorkerId workerId, ComponentPlan cmplPlan, NodeAssignment assignment, int workerIdx) {
			InputPort inputPort = assignment.getNode().getInputPort(0);
			Node inputWriter = inputPort.getWriter();
			NodeAssignment inputAssignment = allocationGraph.getAssignment(inputWriter);
			int phaseNumber = inputWriter.getPhaseNum();
			int inputWorkerIdx = 0;
			for (WorkerId inputWorkerId : inputAssignment.getWorkers()) {
				if (!inputWorkerId.equals(workerId)) {
					cmplPlan.addInputRemoteEdge(inputWorkerIdx * assignment.getWorkers().size() + workerIdx, inputPort.getEdge().getId(), inputWorkerIdx, inputWorkerId,
							phaseNumber);
				}
				inputWorkerIdx++;
			}
		}

		private List<String> getClusterNodeIds() {
			// Node ids are collected in the order the gatherer reports the nodes.
			List<NodeInfo> nodes = clusterInfoGatherer.getNodesInfoList(); // first gather cluster nodes' info
			List<String> clusterNodeIds = new ArrayList<String>();
			// get list of node IDs
			for (NodeInfo nodeInfo : nodes) {
				clusterNodeIds.add(nodeInfo.getNodeId());
			}
			return clusterNodeIds;
		}

		/**
		 * Subjob input and output components may not carry their own allocation. The check
		 * compares by reference against the neighbours allocation.
		 */
		private void checkSubJobAllocations(TransformationGraph graph) {
			for (Node node : graph.getNodes().values()) {
				if (SubgraphUtils.isSubJobInputComponent(node.getType())
					|| SubgraphUtils.isSubJobOutputComponent(node.getType())) {
					if (node.getAllocation() != EngineComponentAllocation.createNeighboursAllocation()) {
						throw new GraphAllocationException("Invalid component allocation. Allocation of " + node.getName()
								+ " component cannot be specified.", node);
					}
				}
			}
		}

		/**
		 * Checks every assignment in four ways. Each worker node id must be a known cluster node;
		 * workers with a null node id pass. Partitioning components need at least one worker
		 * somewhere in the graph. Ordinary edges must join equal worker counts, because they are
		 * wired 1-to-1. Partitions and gathers must have exactly one worker. Errors name the root
		 * node of the offending assignment.
		 */
		private void validateAllocations() {
			List<String> availableClusterNodeIds = getClusterNodeIds();
			for (NodeAssignment assignment : allocationGraph.getAssignments().values()) {
				Node node = assignment.getNode();
				// check if all requested cluster nodes are available in cluster
				for (WorkerId workerId : assignment.getWorkers()) {
					if (workerId.getNodeId() != null && !availableClusterNodeIds.contains(workerId.getNodeId())) {
						throw new GraphAllocationException("Invalid component allocation. Allocation of component '" + assignment.getRoot().getNode() + "' refers to an unavailable cluster node '" + workerId.getNodeId() + "'.", assignment.getRoot().getNode());
					}
				}

				// data partitioning components need some allocation in the graph
				if (ClusterUtils.isDataPartitioningComponent(node.getType()) && allocationGraph.hasNoWorkers()) {
					throw new GraphAllocationException("No allocation is specified in the graph. Component " + node
							+ " cannot be used in graph without some allocation. Please specify an allocation for a component.", node);
				}

				// Partition and repartition outputs are exempt, because they fan out to any number
				// of reader instances.
				if (!ClusterUtils.isClusterPartition(node.getType()) && !ClusterUtils.isClusterRepartition(node.getType())) {
					// check if incompatibilities of worker counts in edged neighbours are resolvable (partition, repartition and gather can deal with them)
					for (OutputPort outputPort : node.getOutPorts()) {
						Node outNode = outputPort.getReader();
						NodeAssignment outNodeAssignment = allocationGraph.getAssignment(outNode);

						if (!ClusterUtils.isClusterGather(outNode.getType()) && assignment.getWorkerCount() != outNodeAssignment.getWorkerCount()) { // check
																		// input/output
																		// compatibility
																		// for
																		// ordinary
																		// (remote)
																		// non-partition
																		// edges
																		// (assuming
																		// 1-to-1
																		// without
																		// edge
																		// redistribution)
							throw new GraphAllocationException(
									"Invalid components allocation. Pair of interconnected components does not have compatible allocations."
											+ " Allocation of " + assignment.getRoot().getNode() + " is not compatible with allocation of " + outNodeAssignment.getRoot().getNode() + ".",
									assignment.getRoot().getNode(), outNodeAssignment.getRoot().getNode());
						}
					}
				}

				// allocateGraph replaced each partition's assignment with a copy of its writer's,
				// so this in effect checks the worker count of the component feeding the
				// partition.
				if (ClusterUtils.isClusterPartition(node.getType()) && assignment.getWorkerCount() != 1) {
					throw new GraphAllocationException("Invalid components allocation. Component " + node + " can receive data records only from a component with a single-worker allocation."
							+ " Allocation of " + assignment.getRoot().getNode() + " has to be changed to single-worker allocation.", node, assignment.getRoot().getNode());
				}
				if (ClusterUtils.isClusterGather(node.getType()) && assignment.getWorkerCount() != 1) {
					throw new GraphAllocationException("Invalid components allocation. Component " + node + " requires a single-worker allocation."
							+ " Allocation of " + assignment.getRoot().getNode() + " has to be changed to single-worker allocation.", node, assignment.getRoot().getNode());
				}
			}
		}

		/**
		 * Allocates each node, balances the workers, and then overwrites every partition's
		 * assignment with a copy of its writer's. The overwrite happens after balancing, so it
		 * copies the writer's final worker list.
		 */
		private WorkerAssignments allocateGraph(TransformationGraph transformationGraph) {
			allocationGraph = new WorkerAssignments();
			for (Node node : transformationGraph.getNodes().values()) {
				// A fresh set per top-level node, so cycle detection restarts for each starting
				// node.
				NodeAssignment assignment = allocateNode(node, new LinkedHashSet<Node>()); // this serves for recursion
																	// detection
				allocationGraph.putAssignment(node, assignment);
			}

			// perform final balancing over the allocations without balancing
			allocationGraph.balanceWorkers();

			// fix allocations of partitions
			for (Map.Entry<Node, NodeAssignment> entry : allocationGraph.getAssignments().entrySet()) {
				if (entry.getValue().isPartition()) {
					// take allocation of Partition-s writer and correct it
					Node writer = entry.getKey().getInputPort(0).getWriter();
					// The partition adopts the assignment of its input-port-0 writer.
					entry.setValue(allocationGraph.getAssignment(writer).copyForNode(entry.getKey()));
				}
			}
			return allocationGraph;
		}

		/**
		 * Resolves a node's assignment according to its allocation kind; a missing allocation is
		 * treated as neighbours. Returns null when no neighbour yields an assignment, when an
		 * unknown sandbox is met without validation, or when the allocation matches none of the
		 * kinds.
		 */
		private NodeAssignment allocateNode(Node node, Set<Node> analyzedNodes) {
			// Marked before any recursion, so findNeighbourAllocation never walks back into this
			// node and cycles in the graph cannot recurse forever.
			analyzedNodes.add(node); // for recursion detection
			NodeAssignment assignment;
			// A node already placed at the top level reuses its assignment instead of deriving it
			// again.
			if (allocationGraph.containsNode(node)) {
				assignment = allocationGraph.getAssignment(node);
			} else {
				assignment = null;
					
				EngineComponentAllocation allocation = node.getAllocation() != null ? node.getAllocation() : EngineComponentAllocation.createNeighboursAllocation();

				if (allocation.isNeighboursAllocation()) {
					// dup component allocation for neighbouring compatible
					// components
					assignment = findNeighbourAllocation(node, analyzedNodes);
					// The found assignment belongs to another node, so copyForNode is used to
					// obtain one for this node.
					if (assignment != null)
						assignment = assignment.copyForNode(node);
				} else if (allocation.isSandboxAllocation()) { // use only compatible sandbox allocation
					assignment = allocateSandbox(node, allocation.toSandboxAllocation().getSandboxId());
				} else if (allocation.isClusterNodesAllocation()) { // use only compatible cluster nodes allocation
					assignment = new NodeAssignment(node);
					assignment.createWorkerIds(allocation.toClusterNodesAllocation().getClusterNodes());
				} else if (allocation.isNumberAllocation()) {
					// The neighbour's workers, if any, are passed as candidates together with the
					// requested count; neighbourAllocation may stay null.
					List<WorkerId> neighbourAllocation = null;
					NodeAssignment neighbourAssignment = findNeighbourAllocation(node, analyzedNodes);
					if (neighbourAssignment != null) {
						neighbourAllocation = neighbourAssignment.getWorkers();
					}
					assignment = allocateNumber(node, allocation.toNumberAllocation().getNumber(), neighbourAllocation);
				} else if (allocation.isAllClusterNodesAllocation()) {
					// The neighbour's workers here only seed the order of cluster nodes in
					// allocateAllClusterNodes.
					List<WorkerId> neighbourAllocation = null;
					NodeAssignment neighbourAssignment = findNeighbourAllocation(node, analyzedNodes);
					if (neighbourAssignment != null) {
						neighbourAllocation = neighbourAssignment.getWorkers();
					}
					assignment = allocateAllClusterNodes(node, neighbourAllocation);
				}
			}
			return assignment;
		}

		/**
		 * Tries three sources in order and returns the first non-null result: the node's own
		 * sandbox URLs, then its writers, then its readers. Partition, gather and regather nodes
		 * do not inherit from writers, and a repartition does not inherit from readers. Partition
		 * and gather readers are skipped, because those components change the worker count across
		 * their edges.
		 */
		private NodeAssignment findNeighbourAllocation(Node node, Set<Node> analyzedNodes) {
			NodeAssignment allocation;
			if ((allocation = allocateFromUrls(node)) != null) {
				return allocation;
			}
			if (!ClusterUtils.isClusterPartition(node.getType()) && !ClusterUtils.isClusterGather(node.getType())
											&& !ClusterUtils.isClusterRegather(node.getType())) {
				for (InputPort inPort : node.getInPorts()) {
					Node inNode = inPort.getWriter();
					if (!analyzedNodes.contains(inNode)) {
						NodeAssignment inNodeAllocation = allocateNode(inNode, analyzedNodes);
						if (inNodeAllocation != null) {
							return inNodeAllocation;
						}
					}
				}
			}
			if (!ClusterUtils.isClusterRepartition(node.getType())) { // repartition forces compatible allocation neighbours to deal with its output fan-out
				for (OutputPort outPort : node.getOutPorts()) {
					Node outNode = outPort.getReader();
					if (!analyzedNodes.contains(outNode) && !ClusterUtils.isClusterPartition(outNode.getType())
							&& !ClusterUtils.isClusterGather(outNode.getType())) {
						NodeAssignment outNodeAssignment = allocateNode(outNode, analyzedNodes);
						if (outNodeAssignment != null) {
							return outNodeAssignment;
						}
					}
				}
			}
			return null;
		}

		/**
		 * Tries to create allocation for given node based on URLs it reads or writes (only sandbox allocation per
		 * component is allowed).
		 * 
		 * @return component allocation for given sandboxes (is compatible with its URLs)
		 */
		private NodeAssignment allocateFromUrls(Node node) {
			// Each used URL entry may hold several paths joined by the default path separator. The
			// first one that resolves to a sandbox decides the allocation.
			String[] urls0 = node.getUsedUrls();
			if (urls0 == null) return null;

			for (String url0 : urls0) {
				if (StringUtils.isEmpty(url0)) continue;
				String[] urls = url0.split(Defaults.DEFAULT_PATH_SEPARATOR_REGEX);
				for (String url : urls) {
					try {
						URL u = FileUtils.getFileURL(contextUrl, url);
						// Non-sandbox URLs cannot imply a placement and are ignored.
						if (!SandboxUrlUtils.isSandboxUrl(u)) continue;
						// we have sandbox url
						String sandboxCode = SandboxUrlUtils.getSandboxCode(u);
						String path = SandboxUrlUtils.getSandboxPath(u);
						// Maps the sandbox code and path to the code of the storage that holds the
						// path, which allocateSandbox then looks up.
						String id = sandboxManager.getStorage(sandboxCode, path).getCode();
						return allocateSandbox(node, id);
					} catch (Exception e) {
						// This also catches SandboxNotFoundException from allocateSandbox, so an
						// unknown sandbox referenced by a URL is only logged and the next URL is
						// tried.
						log.warn("Component allocation analysis failed to derive allocation from given URL: " + url, e);
					}
				}
			}
			return null;
		}

		/**
		 * A partitioned sandbox gets one worker per sandbox location and sets
		 * hasPartitionedSandbox. Any other known sandbox or storage gets a requested cardinality
		 * of 1. An unknown code throws when validating and otherwise yields null.
		 */
		private NodeAssignment allocateSandbox(Node node, String sandboxId) {
			NodeAssignment allocation = null;
			Sandbox sandbox = sandboxManager.getCachedSandboxByCode(sandboxId);
			if (sandbox != null) {
				if (sandbox.getDistributionType() == Sandbox.DistributionType.partitioned) { // allocation is set by sandbox
					allocation = new NodeAssignment(node);
					for (SandboxLocation location : sandbox.getLocations()) { // create instance for each location of the
																				// sandbox
						allocation.createWorkerId(location.getNodeId());
					}
					hasPartitionedSandbox = true;
				} else {
					allocation = new NodeAssignment(node);
					allocation.setRequestedCardinality(1);
				}
			} else { // no sandbox with this code, look for a storage
				if (sandboxManager.getCachedStorageByCode(sandboxId) != null) {
					allocation = new NodeAssignment(node);
					allocation.setRequestedCardinality(1);
				} else if (validate) {
					throw new SandboxNotFoundException(sandboxId, "Unknown sandbox code '" + sandboxId
							+ "' is used in component " + node + ".", null);
				}
			}
			return allocation;
		}

		/**
		 * neighbourAllocation may be null when no neighbour had an assignment.
		 */
		private NodeAssignment allocateNumber(Node node, int number, List<WorkerId> neighbourAllocation) {
			NodeAssignment allocation = new NodeAssignment(node);
			allocation.setWorkers(neighbourAllocation);
			allocation.setRequestedCardinality(number);
			return allocation;
		}

		/**
		 * Lists node ids from the neighbour's workers first, dropping nulls and duplicates, and
		 * then appends the load balancer's selection without duplicates. Each node gets one worker
		 * with index 0. Example: neighbour nodes [n2, n2, null] and selection [n1, n2, n3] give
		 * the order [n2, n1, n3].
		 */
		private NodeAssignment allocateAllClusterNodes(Node node, List<WorkerId> sandboxAllocation) {
			List<String> nodeIds = new ArrayList<String>();
			if (sandboxAllocation != null) {
				for (WorkerId workerId : sandboxAllocation) {
					String nodeId = workerId.getNodeId();
					if (nodeId != null && !nodeIds.contains(nodeId)) nodeIds.add(nodeId);
				}
			}
			for (String nodeId : clusterJobLoadBalancer.selectNodes()) {
				if (!nodeIds.contains(nodeId)) nodeIds.add(nodeId);
			}

			List<WorkerId> workerIds = new ArrayList<WorkerId>();
			for (String nodeId : nodeIds) {
				workerIds.add(new WorkerId(nodeId, 0));
			}

			NodeAssignment allocation = new NodeAssignment(node);
			allocation.setWorkers(workerIds);
			
			return allocation;
		}
	}

	/**
	 * Injected by the container; the remaining setters work the same way.
	 */
	@Resource
	public void setSandboxManager(SandboxManager2 sandboxManager) {
		this.sandboxManager = sandboxManager;
	}

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

	@Resource
	public void setClusterJobLoadBalancer(ClusterJobLoadBalancer clusterJobLoadBalancer) {
		this.clusterJobLoadBalancer = clusterJobLoadBalancer;
	}

	@Resource
	public void setTransformationGraphManager(TransformationGraphLoader transformationGraphManager) {
		this.transformationGraphManager = transformationGraphManager;
	}
}
