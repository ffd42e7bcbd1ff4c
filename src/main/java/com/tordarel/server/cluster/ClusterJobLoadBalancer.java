package com.tordarel.server.cluster;

import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.facade.api.resp.NodeInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

/**
 * Load balancer used to select nodes for job execution on TordaRel Server nodes in a Cluster Environment. When chooing a node for execution,
 * the load balancer takes two factors into account:
 * <ol>
 *  <li> the ratio of free memory on nodes (free memory = max memory - current memory used) </li>
 *  <li> the current CPU utilization (on node or workers)</li>
 * </ol>
 * 
 * @see NodeSelector
 */
public class ClusterJobLoadBalancer implements NodeSelector {

	public static final String LOAD_BALANCER_NAME = "clusterJobLoadBalancer";

	public static final String LOGGER_NAME = "LoadBalancerLogger";
	private static final Logger logger = Logger.getLogger(LOGGER_NAME);

	// weight, exponent and limit of node memory/cpu usage for scheduler decision
	
	static final String MEMORY_WEIGHT_KEY = "cluster.lb.memory.weight";
    static final String MEMORY_EXPONENT_KEY = "cluster.lb.memory.exponent";
    static final String MEMORY_LIMIT_KEY = "cluster.lb.memory.limit";
	static final String CPU_WEIGHT_KEY = "cluster.lb.cpu.weight";
    static final String CPU_EXPONENT_KEY = "cluster.lb.cpu.exponent";
    static final String CPU_LIMIT_KEY = "cluster.lb.cpu.limit";
	
    // if ratio of min(max memory) / max(max memory) > 90%, the cluster is homogeneous
    private static final double BALANCED_RATIO = 0.9;

    private double memoryLimit; // limit memory utilization to this value
    private double cpuLimit; // limit CPU utilization to this value

    // weight of node memory/cpu usage for scheduler decision
    private double memoryWeight;
    private double cpuWeight;

    // exponent to fine-tune the difference between 2 arguments
    private double memoryExponent;
    private double cpuExponent;

    // counts of recently sent jobs to individual nodes (jobs that are not enqueued on server yet)
    private RecentJobCounter recentJobs;

    private ClusterInfoGatherer clusterInfoGatherer;
	/**
	 * The configuration must be set before init() runs, because init() reads every tuning value
	 * from it.
	 */
	private ServerConfiguration configuration;

	/**
	 * Initialize the load balancer after its bean properties are set while Spring context instantiation.
	 * <em>NOTE: this method must be called after the configuration properties are set!</em>
	 */
	public void init() {
		// The values are read once here, so later configuration changes take effect only after
		// init() runs again.
		this.memoryWeight = configuration.getFloatProperty(MEMORY_WEIGHT_KEY);
		this.cpuWeight = configuration.getFloatProperty(CPU_WEIGHT_KEY);
		this.memoryExponent = configuration.getFloatProperty(MEMORY_EXPONENT_KEY);
		this.cpuExponent = configuration.getFloatProperty(CPU_EXPONENT_KEY);
		this.memoryLimit = configuration.getFloatProperty(MEMORY_LIMIT_KEY);
		this.cpuLimit = configuration.getFloatProperty(CPU_LIMIT_KEY);
		
		// update interval in millis
		long sendInfoInterval = configuration.getLongProperty("cluster.node.sendinfo.interval");
		
		// the window length to count jobs queued recently is the interval between sending node status
		this.recentJobs = new RecentJobCounter(TimeUnit.MILLISECONDS.toNanos(sendInfoInterval));
	}
	
	/**
	 * Represents the node probability for execution. Holding both the node info and computed probability.
	 */
	private static class NodeProbability {
		private NodeInfo nodeInfo;
        private double freeMemRatio;
        private double freeCpuRatio;
        private double execProbability;
		
        /**
         * Constructor.
         * @param nodeInfo
         */
        private NodeProbability(NodeInfo nodeInfo) {
        	this.nodeInfo = nodeInfo;
        }

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			DecimalFormat df = new DecimalFormat("0.000");
			
			sb.append("NodeProbability#").append(nodeInfo.getNodeId())
					.append(" { execProbability: ").append(df.format(execProbability))
					.append(", freeMemRatio: ").append(df.format(freeMemRatio))
					.append(", freeCpuRatio: ").append(df.format(freeCpuRatio))
					.append(" }");
			
			return sb.toString();
		}
        
        
	}
	
	/**
	 * Computes the nodes' probability of being selected for execution based on node status information.
	 * Note that the memory reported in NodeInfo is in bytes.
	 * 
	 * @param nodesInfo
	 * @return
	 */
	private List<NodeProbability> computeProbabilities(List<NodeInfo> nodesInfo) {
		
		// get maximum free memory and cpu ratio from nodes
		long maxFreeMem = nodesInfo.stream().mapToLong(nodeInfo -> freeHeapMem(nodeInfo)).max().getAsLong();
		// With cpuLoad capped at 0.999, every node has a free CPU ratio of at least 0.001, so this
		// maximum is never zero.
		double maxFreeCpu = nodesInfo.stream().mapToDouble(nodeInfo -> freeCpuRatio(nodeInfo)).max().getAsDouble();
		
		// initialize NodeProbability list in the form of [nodeInfo, freemem/maxfreemem, freecpu/maxfreecpu]
		List<NodeProbability> nodesProb = new ArrayList<>();

		// now go over all nodes and compute free memory and cpu ratios of nodes, raise them to the specified powers
		for (NodeInfo node : nodesInfo) {
			NodeProbability nodeProb = new NodeProbability(node);
			nodesProb.add(nodeProb);
			
			// freeHeapMem is at least 1, so maxFreeMem is positive and each ratio lies in (0, 1].
			// For example, 2 GB free against a maximum of 4 GB free gives 0.5.
			nodeProb.freeMemRatio = (double) freeHeapMem(node) / (double) maxFreeMem;
			nodeProb.freeCpuRatio = freeCpuRatio(node) / maxFreeCpu;
			
			// An exponent above 1 widens the gap between nodes. For example, 0.5 squared is 0.25,
			// while 1.0 squared stays 1.0.
			nodeProb.freeMemRatio = power(nodeProb.freeMemRatio, memoryExponent);
			nodeProb.freeCpuRatio = power(nodeProb.freeCpuRatio, cpuExponent);
		}
		
		// The homogeneity check looks at every node from getNodesInfoList, not only at the
		// candidates passed in here.
		if (isHomogeneousCluster()) { // we have a really homogeneous cluster environment...
			
			// compute free memory and cpu ratio totals
			double totalFreeMemRatio = nodesProb.stream().mapToDouble(nodeProb -> nodeProb.freeMemRatio).sum();
			double totalFreeCpuRatio = nodesProb.stream().mapToDouble(nodeProb -> nodeProb.freeCpuRatio).sum();
			
			// compute the probability of chosing a node as a sum of frequency of free memory and cpu ratio in the cluster
			for (NodeProbability nodeProb : nodesProb) {
				double memSlice = nodeProb.freeMemRatio / totalFreeMemRatio;
				
				double cpuSlice = nodeProb.freeCpuRatio / totalFreeCpuRatio;
				
				// This is a weighted average of two shares that each sum to 1, so the
				// probabilities also sum to 1 when memoryWeight + cpuWeight is not zero.
				nodeProb.execProbability = (memSlice * memoryWeight + cpuSlice * cpuWeight)
							/ (memoryWeight + cpuWeight);
			}
		} else { // we have a not-so-brilliant cluster environment which should be more desperately load balanced

			// compute free memory and cpu ratio totals
			double denominator = nodesProb.stream().mapToDouble(nodeProb -> nodeProb.freeMemRatio * nodeProb.freeCpuRatio).sum();
			
			// compute probability of chosing a node as quotient of multiply of free memory and cpu ratio and the sum of multiplies
			for (NodeProbability nodeProb : nodesProb) {
				// Multiplying the ratios makes a node that is short on either resource lose most
				// of its share. For example, 1.0 x 0.1 gives 0.1, while 0.5 x 0.5 gives 0.25.
				nodeProb.execProbability = nodeProb.freeMemRatio * nodeProb.freeCpuRatio / denominator;
			}
		}
		
		return nodesProb;
	}
	
	@Override
	public String selectNode(String... excludedNodeIds) {
		return selectNode(false, excludedNodeIds);
	}

	@Override
	public String selectNode(boolean avoidSuspended, String... excludedNodeIds) {
		// retrieve a list of viable nodes
		List<NodeInfo> viableNodes = filterNodes(avoidSuspended, excludedNodeIds);
		
		// if no node is available for execution, we cannot continue
		if (viableNodes.isEmpty()) {
			
			if (logger.isDebugEnabled()) {
				logger.debug("Cannot choose node for execution. No ready node available");
			}
			
			// A null return means no node could be chosen, and callers must handle that case.
			return null;
		}
		
		if (logger.isTraceEnabled()) {
			logger.trace("Selecting one node for execution, excluded nodes are: "
					+ Arrays.asList(excludedNodeIds) + ", viable nodes are: [" + nodeIdsToString(viableNodes) + "]");
		}
		
		// Only nodes that share the smallest pending count are scored, so the queue length takes
		// priority over memory and CPU.
		List<NodeProbability> nodesProb = computeProbabilities(filterLeastEnqueued(viableNodes));
		
		String selectedNodeId = chooseNode(nodesProb);
		
		if (logger.isDebugEnabled()) {
			logger.debug(describeSelection(selectedNodeId, nodesProb));
		}
		
		return selectedNodeId;
	}

	/**
	 * Filters nodes with only the smallest number of enqueued jobs.
	 * 
	 * @param nodesInfo
	 * @return
	 */
	private List<NodeInfo> filterLeastEnqueued(final List<NodeInfo> nodesInfo) {
		List<NodeInfo> leastEnqueued = new ArrayList<>();
		
		// This starting value is overwritten by the first node, because the list is empty at that
		// point.
		int minEnqueuedJobs = 0;
		
		for (final NodeInfo ni : nodesInfo) {
			int numOfEnqueuedJobs = pendingJobCount(ni);
			
			if (leastEnqueued.isEmpty()) {
				
				leastEnqueued.add(ni);
				minEnqueuedJobs = numOfEnqueuedJobs;
				
			} else if (numOfEnqueuedJobs == minEnqueuedJobs) {
				
				leastEnqueued.add(ni);
				
			} else if (numOfEnqueuedJobs < minEnqueuedJobs) {

				leastEnqueued.clear();
				leastEnqueued.add(ni);
				minEnqueuedJobs = numOfEnqueuedJobs;
			}
		}
		
		return leastEnqueued;
	}
	
	/**
	 * Number of jobs that is in enqueued node's queue plus recently sent jobs that has not been enqueued yet.
	 * 
	 * @param nodeInfo
	 * @return
	 */
	private int pendingJobCount(final NodeInfo nodeInfo) {
		// Recently sent jobs are counted even when the reported queue is empty, because the last
		// node status may not include them yet.
		return nodeInfo.getNumOfEnqueuedJobs() + recentJobs.countFor(nodeInfo.getNodeId());
	}

	/**
	 * Choose the node with the best probability of <tt>penalizedProbability</tt>, which reflects the probability
	 * of node execution and the number of recently sent jobs, so the node with least jobs got from balancer is preferred.
	 * 
	 * @param nodesProb
	 * @return
	 */
	private String chooseNode(final List<NodeProbability> nodesProb) {
		
		// Reading the counts, picking a node and recording the job all happen under one lock.
		// Without it, two concurrent selections could both see the same counts and choose the same
		// node.
		synchronized (recentJobs) {

			// count total recently sent jobs
			HashMap<String, Integer> jobStat = recentJobs.snapshotCounts();
			int sumOfJobs = 0;
	        for (final NodeProbability nodeProb : nodesProb) {
	        	Integer count = jobStat.get(nodeProb.nodeInfo.getNodeId());
	        	if (count != null)
	        		sumOfJobs += count;
	        }
	        
	        // map ration of recently sent jobs to the node (jobs number/sum of all jobs)
			Map<String, Double> jobProbs = new HashMap<>();
			for (final NodeProbability nodeProb : nodesProb) {
				String nodeId = nodeProb.nodeInfo.getNodeId();
				double jobProb = 0.0;
				// The recent share sums to 1 across the candidates, the same scale as
				// execProbability. For example, 3 of 4 recent jobs gives a penalty of 0.75.
				if (sumOfJobs != 0 && jobStat.get(nodeId) != null)
					jobProb = (double) jobStat.get(nodeId) / sumOfJobs;
				jobProbs.put(nodeId, jobProb);
			}

			// penalize probabilities for recently sent jobs
			double maxPenalizedProb = Double.NEGATIVE_INFINITY;
			String bestNodeId = null;
			for (final NodeProbability nodeProb : nodesProb) {
				 // take probabilities and decrease them by the ratio of recently sent job
				String nodeId = nodeProb.nodeInfo.getNodeId();
				double execProb = nodeProb.execProbability;
				Double jobProb = jobProbs.get(nodeId);
				if (jobProb == null)
					jobProb = 0.0;
				
				// node with highest probability that has not been used recently is taken
				double penalizedProb = execProb - jobProb;
				// The comparison is strict, so on a tie the earlier node in the list wins. The
				// first node always beats negative infinity, so bestNodeId is not null for a
				// non-empty list.
				if (penalizedProb > maxPenalizedProb) {
					bestNodeId = nodeId;
					maxPenalizedProb = penalizedProb;
				}
			}
			
			// Recording the choice here makes the penalty apply immediately to the next selection.
			recentJobs.recordJob(bestNodeId);
			return bestNodeId;
		}
	}

	@Override
	public List<String> selectNodes() {
		List<NodeInfo> viableNodes = clusterInfoGatherer.getReadyNodesList();
		
		if (viableNodes.isEmpty()) {
			return new ArrayList<>();
		}
		
		if (logger.isTraceEnabled()) {
			logger.trace("Selecting multiple nodes for execution, ready nodes are: [" + nodeIdsToString(viableNodes) + "]");
		}

		// get probabilities that would be taken and sort
		List<NodeProbability> nodesProb = computeProbabilities(viableNodes);
        Collections.sort(nodesProb, new Comparator<NodeProbability>() {

        	/*
        	 * Sort criteria first compare job count and if job count is equal, compare the probabilities.
        	 */
			public int compareByLoad(NodeProbability np1, NodeProbability np2) {
				// This comparison uses the raw enqueued count without recent jobs. Fewer queued
				// jobs come first, and ties go to the higher execProbability.
				int p = Integer.compare(np1.nodeInfo.getNumOfEnqueuedJobs(), np2.nodeInfo.getNumOfEnqueuedJobs());
				
				// if load is the same, let's take the one with the higher probability
				if (p == 0) {
					// and sort in reverse order
					p = Double.compare(np2.execProbability, np1.execProbability);
				}
				
				return p;
			}

			@Override
			public int compare(NodeProbability o1, NodeProbability o2) {
				return compareByLoad(o1, o2);
			}
        });

        // give node ids in sorted order
        List<String> nodeIds = nodesProb.stream().map(nodeProb -> nodeProb.nodeInfo.getNodeId()).collect(Collectors.toList());
        
        if (logger.isDebugEnabled()) {
			logger.debug(describeSelectedNodes(nodeIds, nodesProb));
		}
        
        return nodeIds;
	}
	
	/**
	 * Filters ready nodes based on excluded node ids, suspended nodes, and 
	 * nodes whose memory utilization and CPU utilization exceed specified limits.
	 * 
	 * @param avoidSuspended
	 * @param excludedNodeIds
	 * @return list of viable nodes
	 */
	private List<NodeInfo> filterNodes(boolean avoidSuspended, String... excludedNodeIds) {
		
		List<String> excludedNodes = Arrays.asList(excludedNodeIds);

		List<NodeInfo> viableNodes = clusterInfoGatherer.getReadyNodesList(avoidSuspended).stream().filter(ni -> !excludedNodes.contains(ni.getNodeId()))
																								   .collect(Collectors.toList());

		// Suspended nodes are used only as a fallback when nothing else remains.
		if (avoidSuspended) {
			List<NodeInfo> notSuspended = viableNodes.stream().filter(ni -> !ni.isSuspendedNode()).collect(Collectors.toList());
			
			// if there are any non-suspended nodes available, select from them, if not, the suspended ones had to do (fall through provided viableNodes).
			if (notSuspended.size() > 0) {
				viableNodes = notSuspended;
			}
		}
		
		// if a ready node does not have a job queue, we do not restrict the memory and CPU limits
		List<NodeInfo> withinLimits = viableNodes.stream().filter(ni -> ni.isJobQueueEnabled() 
														|| ( ( (double) usedHeapMem(ni) / maxHeapMem(ni) < memoryLimit ) ) )
							.filter(ni -> ni.isJobQueueEnabled() || (cpuLoad(ni) < cpuLimit) )
							.collect(Collectors.toList());

		// If every node is over a limit, the unfiltered list is returned rather than nothing at
		// all.
		if (withinLimits.isEmpty()) {
			return viableNodes;
		} else {
			return withinLimits;
		}
	}

	/**
	 * Retrieve used heap memory from NodeInfo. If node's worker is enabled, we take the one from worker's statistic.
	 * @param nodeInfo
	 * @return
	 */
	private long usedHeapMem(NodeInfo nodeInfo) {
		long usedMem = 0;
    	if (nodeInfo.isWorkerEnabled()) {
    		usedMem = nodeInfo.getWorkersHeapMemUsed();
    	} else {
    		usedMem = nodeInfo.getHeapMemUsed();
    	}
    	return usedMem;
    }

	/**
	 * Retrieve maximum heap memory from NodeInfo. If node's worker is enabled, we take the one from worker's statistic.
	 * @param nodeInfo
	 * @return
	 */
    private long maxHeapMem(NodeInfo nodeInfo) {
    	long maxMem = 0;
    	if (nodeInfo.isWorkerEnabled()) {
    		maxMem = nodeInfo.getWorkersHeapMemTotal();
    	} else {
    		maxMem = nodeInfo.getHeapMemMax();
    	}
    	return maxMem;
    }
    
    /**
     * Return difference between maximum heap memory and heap memory currently used
     * @param nodeInfo
     * @return
     */
    private long freeHeapMem(NodeInfo nodeInfo) {
        // The value is clamped to at least 1 so that maxFreeMem is never zero and no ratio is
        // divided by zero.
        return Math.max(maxHeapMem(nodeInfo) - usedHeapMem(nodeInfo), 1);
    }
    
    /**
     * Get Cpu is that is still free.
     * 
     * We limit the CPU utilization by maximum 0.999 so that the node's probability is not decreased to zero.
     * 
     * @param nodeInfo
     * @return CPU% that is still free. Range [0, 1]
     */
    private double freeCpuRatio(NodeInfo nodeInfo) {
    	// For example, a load of 1.0 gives 0.001 rather than 0, which keeps the ratio positive and
    	// the product in the denominator non-zero.
    	return 1 - Math.min(cpuLoad(nodeInfo), 0.999);
    }
    
    /**
     * Get Cpu utilization.
     * 
     * @param nodeInfo
     * @return Cpu utilization in range [0, 1]
     */
    private double cpuLoad(NodeInfo nodeInfo) {
		return nodeInfo.getSystemCpuLoadAverage();
    }
    
    /**
     * Cluster will be taken as more or less homogeneous (balanced) if it passes ratio check:
     * <tt>MIN_MAX_MEMORY / MAX_MAX_MEMORY > 0.9</tt>
     * 
     * @return
     */
    private boolean isHomogeneousCluster() {
		List<NodeInfo> nodesInfo = clusterInfoGatherer.getNodesInfoList();
    	
    	// min and max throw NoSuchElementException when the node list is empty.
    	double minHeapMemOnCluster = nodesInfo.stream().mapToLong(nodeInfo -> maxHeapMem(nodeInfo)).min().getAsLong();
    	double maxHeapMemOnCluster = nodesInfo.stream().mapToLong(nodeInfo -> maxHeapMem(nodeInfo)).max().getAsLong();
    	
    	// For example, 7 GB against 8 GB gives 0.875, which is not homogeneous, while 7.5 GB
    	// against 8 GB gives 0.9375, which is.
    	return minHeapMemOnCluster / maxHeapMemOnCluster > BALANCED_RATIO;
    }
    
    /**
     * Power of <tt>number</tt> on <tt>exponent</tt>.
     * 
     * We will not take care about overflows.
     * 
     * @param number
     * @param exponent
     * @return power of <tt>number</tt>.
     */
    private static double power(double number, double exponent) {
    	return Math.pow(number, exponent);
    }
    
    /**
     * Convert list of node ids to readable string.
     * 
     * @param nodes
     * @return
     */
    private String nodeIdsToString(final List<NodeInfo> nodes) {
		StringBuilder nodeIds = new StringBuilder();
		String sep = "";
		for (final NodeInfo node : nodes) {
			nodeIds.append(sep);
			sep = ", ";
			nodeIds.append(node.getNodeId());
		}

		return nodeIds.toString();
    }
    
    /**
     * Reports chosen node for job execution from within all candidate nodes.
     * 
     * @param chosenNodeId
     * @param nodesProb
     * @return
     */
    private String describeSelection(final String chosenNodeId, final List<NodeProbability> nodesProb) {
		StringBuilder sb = new StringBuilder();
		sb.append("NodeId {").append(chosenNodeId).append("} selected for execution, from nodes:");
		appendNodeDetails(Collections.singletonList(chosenNodeId), nodesProb, true, sb);
		return sb.toString();
    }
    
    /**
     * Reports selected nodes for job execution including its ordering from within all candidate nodes. 
     * 
     * @param selectedNodeIds
     * @param nodesProb
     * @return
     */
    private String describeSelectedNodes(final List<String> selectedNodeIds, final List<NodeProbability> nodesProb) {
		StringBuilder sb = new StringBuilder();
		sb.append("NodeIds [");
		String sep = "";
		
		for (final String nodeId : selectedNodeIds) {
			sb.append(sep);
			sep = ", ";
			sb.append(nodeId);
		}

		sb.append("] provided for execution, from nodes:");
		appendNodeDetails(selectedNodeIds, nodesProb, false, sb);
		return sb.toString();
    }
    
    /**
     * Generates and appends log for job queue statistics from all candidate nodes.
     * 
     * @param selectedNodeIds
     * @param nodesProb
     * @param markSelected
     * @param sb
     */
    private void appendNodeDetails(final List<String> selectedNodeIds, final List<NodeProbability> nodesProb, final boolean markSelected, StringBuilder sb) {
    	// Taking a snapshot also expires old entries, so the counts logged here match the current
    	// window.
    	HashMap<String, Integer> jobStat = recentJobs.snapshotCounts();
		
		for (final NodeProbability nodeProb : nodesProb) {
			NodeInfo nodeInfo = nodeProb.nodeInfo;
			
			String nodeId = nodeInfo.getNodeId();
			sb.append("\n").append(nodeProb).append(" ");
			String recentJobs = "-";
			if (jobStat.containsKey(nodeId))
				recentJobs = jobStat.get(nodeId).toString();

			sb.append("Jobs#").append(nodeId)
					.append(" { enqueued: ").append(nodeInfo.getNumOfEnqueuedJobs())
					.append(", running: ").append(nodeInfo.getNumOfRunningJobs())
					.append(", recent: ").append(recentJobs)
					.append(" }");
			
			if (markSelected && selectedNodeIds.contains(nodeId))
				sb.append(" *");
		}    	
    }
    
    @Resource
    public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
        this.clusterInfoGatherer = clusterInfoGatherer;
    }
    
    @Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}
}
