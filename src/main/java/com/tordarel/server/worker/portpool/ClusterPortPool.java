package com.tordarel.server.worker.portpool;

import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.worker.WorkerStatus;
import com.tordarel.server.worker.errors.WorkerCommandException;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Port pool for cluster nodes.
 * The pool is deterministic therefore does not need a common shared resource of allocated and free ports.
 * Unlike {@link SimplePortPool}, it considers the ports of all cluster nodes running on the same host.
 * 
 * The basic scheme for port allocation is based on port windows. For more detail,
 * see JavaDoc of {@link AbstractPortPool}.
 * The window selection selects the lowest free (unused) window on the current host,
 * skipping windows presumed to be taken by nodes with a lower port on the same host.
 * 
 * Each node on the same host contributes its Server and Worker ports.
 * Together they determine the port windows used on the node.
 * The port windows used by all nodes together (on the same host)
 * determine the next free port window.
 * 
 * Note that the pool initialization is not synchronized over the cluster.
 * Nodes with ports outside of the current range are treated as having a different port range.
 * 
 */
public class ClusterPortPool extends AbstractPortPool {

    private final WorkerPortReserver.WorkerPortSource portInfoProvider;
    private final ClusterInfoGatherer clusterInfoGatherer;
    
    /**
     * The pool keeps no shared state across the cluster; every allocation re-reads node info and
     * derives the window from it.
     */
    public ClusterPortPool(int minPort, int maxPort, WorkerPortReserver.WorkerPortSource portManager, ClusterInfoGatherer clusterInfoGatherer) {
        super(minPort, maxPort);
        this.portInfoProvider = portManager;
        this.clusterInfoGatherer = clusterInfoGatherer;
    }

    @Override
    protected int allocateWindow() throws WorkerCommandException {
        int windowNumber = findFreeWindow();
        // findFreeWindow returns -1 when every window is used, disabled or reserved for lower-port
        // nodes.
        if (windowNumber < 0 || windowNumber > getMaxWindow()) {
            throw new WorkerCommandException("No more free ports in the port range " + getMinPort() + " - " + getMaxPort());
        }
        return windowNumber;
    }
    
    /**
     * When set, a lower-port node whose windows look full is assumed to claim one more window for
     * its next worker.
     */
    static boolean preferNextWorker = false;

    /**
     * Snapshot of one node built from cluster info; counters are filled by inspectNode and
     * registerPort.
     */
    private class NodeEntry {
        String nodeId;
        String hostName; //host name from the node's HTTP URL
        String hostAddress; //host address resolved from the hostName, for comparing "same host" nodes
        int port;
        List<WorkerStatus> workers;
        Set<Integer> windows = new HashSet<Integer>();
        int maxWorkerSlots = 0;
        int usedPortsInRange = 0;
        int portsOutsideRange = 0;
        
        @Override
        public String toString() {
            StringBuilder out = new StringBuilder();
            out.append(nodeId).append("@").append(hostName).append("/").append(hostAddress).append(":").append(port);
            if (windows.size() > 0) {
                out.append("\n  windows: ").append(windows);
            }
            out.append("\n   server: ");
            for (WorkerStatus w : workers) {
                out.append(portInfoProvider.getServerPorts(w));
            }
            out.append("\n  workers: ");
            for (WorkerStatus w : workers) {
                out.append(portInfoProvider.getWorkerPorts(w));
            }
            out.append("\n");
            return out.toString();
        }
    }
    
    /**
     * Read once at construction, so a later change of the log level does not turn tracing on or
     * off here.
     */
    private boolean traceEnabled = LOG.isTraceEnabled();
    
    private void trace(String str) {
        LOG.trace(clusterInfoGatherer.getNodeId() + " " + str);
    }
    
    private HashMap<String, NodeEntry> fetchNodeEntries() {
        List<NodeInfo> nodes = clusterInfoGatherer.getNodesInfoList();
        HashMap<String, NodeEntry> result = new HashMap<String, NodeEntry>();
        for (NodeInfo n : nodes) {
            // Nodes whose HTTP URL cannot be parsed are left out and take no part in window
            // selection.
            URL url;
            try {
                url = new URL(n.getHttpUrl());
            } catch (MalformedURLException e) {
                //silently skip invalid items
                continue;
            }
            NodeEntry node = new NodeEntry();
            node.nodeId = n.getNodeId();
            node.hostName = url.getHost();
            try {
                node.hostAddress =  InetAddress.getByName(url.getHost()).getHostAddress();
            } catch (UnknownHostException e) {
                // An unresolvable host gets a per-name marker, so it only matches nodes with the
                // same host name.
                node.hostAddress = "unknown:" + node.hostName;
            }
            node.port = url.getPort();
            if (n.getWorkerStatus() != null) {
                node.workers = new ArrayList<WorkerStatus>(n.getWorkerStatus());
            } else {
                node.workers = new ArrayList<WorkerStatus>(); //nothing
            }
            // Keyed by node id, so a duplicate id keeps only the last entry.
            result.put(node.nodeId, node);
            if (traceEnabled) {
                trace("===> found node " + node.nodeId + " (hostName: " + node.hostName + ", hostAddress: " + node.hostAddress + ")");
                trace("--->     " + n.toString());
            }
        }
        return result;
    }
    
    /**
     * Nodes are treated as the same host when their resolved addresses match, not their host
     * names.
     */
    private ArrayList<NodeEntry> filterSameHost(NodeEntry ownEntry, Collection<NodeEntry> nodes) {
        ArrayList<NodeEntry> result = new ArrayList<NodeEntry>(nodes.size());
        for (NodeEntry node : nodes) {
            if (node.hostAddress.equals(ownEntry.hostAddress)) {
                result.add(node);
            }
        }
        return result;
    }

    private void inspectNode(NodeEntry node, Set<Integer> allUsedWindowsOnHost) {
        if (traceEnabled) {
            trace("===> examining node " + node.nodeId + ":" + node.port + ", workers " + node.workers.size());
        }

        // storing ports allocated by workers on the same node
        WorkerStatus server = node.workers.size() > 0 ? node.workers.get(0) : null;
        if (server != null) {
            if (traceEnabled) {
                trace("--->     server");
            }
            for (Integer port : portInfoProvider.getServerPorts(server)) {
                // Port 0 marks an unconfigured port and is not counted.
                if (port == 0) {
                    if (traceEnabled) {
                        trace("--->         invalid server configuration");
                    }
                    continue;
                }
                registerPort(port, node, allUsedWindowsOnHost);
            }
        }
        
        Set<WorkerStatus> invalidWorkers = new HashSet<WorkerStatus>();
        for (WorkerStatus worker : node.workers) {
            if (traceEnabled) {
                trace("--->     worker " + worker.getName());
            }
            List<Integer> workerPorts = portInfoProvider.getWorkerPorts(worker);
            // Keeps the largest per-worker port count seen on the node, used later to guess
            // whether the node needs another window.
            node.maxWorkerSlots = workerPorts.size() > node.maxWorkerSlots ? workerPorts.size() : node.maxWorkerSlots;
            for (Integer port : workerPorts) {
                if (port == 0) {
                    if (traceEnabled) {
                        trace("--->         invalid worker configuration");
                    }
                    invalidWorkers.add(worker);
                    continue;
                }
                registerPort(port, node, allUsedWindowsOnHost);
            }
        }
        // Workers with any port 0 are dropped, so they do not count toward the node's worker total
        // below.
        node.workers.removeAll(invalidWorkers);
    }
    
    private void registerPort(int port, NodeEntry node, Set<Integer> allUsedWindowsOnHost) {
        int windowNumber = windowOf(port);
        if (traceEnabled) {
            trace("--->         port " + port + ", port window " + windowNumber);
        }
        // Only in-range ports mark a window as taken on the host; out-of-range ports only flag the
        // node as using another range.
        if (port >= getMinPort() && port <= getMaxPort()) {
            ++node.usedPortsInRange;
            node.windows.add(windowNumber);
            allUsedWindowsOnHost.add(windowNumber);
        } else {
            //not included in this pool, could be from the old range 
            ++node.portsOutsideRange;
            node.windows.add(windowNumber);
        }
    }
    
    /**
     * Retrieves information on all cluster nodes and their workers.
     * Finds the next free window number in the pool.
     * @return free window number, -1 if none was found
     */
    private int findFreeWindow() {
        if (traceEnabled) {
            trace("###> " + toString());
        }

        // The own node must be present in the cluster info; a missing entry makes ownEntry null
        // and fails the filter below.
        HashMap<String, NodeEntry> nodeEntries = fetchNodeEntries();
        final NodeEntry ownEntry = nodeEntries.get(clusterInfoGatherer.getNodeId());
        ArrayList<NodeEntry> nodes = filterSameHost(ownEntry, nodeEntries.values());

        HashSet<Integer> allUsedWindowsOnHost = new HashSet<Integer>();
        
        int assumeInitSlotsForOlderNodes = 0;
        for (NodeEntry node : nodes) {
            inspectNode(node, allUsedWindowsOnHost);
            // Nodes with any out-of-range port are skipped for priority, since their windows
            // belong to a different range.
            if (node.portsOutsideRange > 0) {
                if (traceEnabled) {
                    trace("--->     node has different port range");
                }
            } else {
                // Only nodes with a lower HTTP port get priority, so nodes on one host agree on
                // the order without coordination.
                if (node.port < ownEntry.port) {
                    // Free slots in the node's windows, e.g. 2 windows of 5 with 7 ports used
                    // leaves 3.
                    int workerslotsAvailable = node.windows.size() * windowSize - node.usedPortsInRange;
                    if (traceEnabled) {
                        trace("--->     node has " + workerslotsAvailable + " free position");
                    }
                    if (node.workers.size() == 0) {
                        assumeInitSlotsForOlderNodes++; //node without workers will take a window for its 1st worker
                        if (traceEnabled) {
                            trace("--->     node has higher priority (first worker)");
                        }                        
                    } else if (preferNextWorker 
                            && (workerslotsAvailable <= node.maxWorkerSlots)) { //ports full for node, node will have 2nd+ worker
                        assumeInitSlotsForOlderNodes++;
                        if (traceEnabled) {
                            trace("--->     node has higher priority (predicted next worker)");
                        }                        
                    }
                }
            }
        }
        
        if (traceEnabled) {
            trace("---> all used windows " + allUsedWindowsOnHost.toString());
        }
        final int firstFreeWindowNumber = searchFreeWindow(allUsedWindowsOnHost, assumeInitSlotsForOlderNodes);
        if (traceEnabled) {
            trace("===> " + 
                    ((firstFreeWindowNumber < 0) ? "free port window not found" : "returning free port window " + firstFreeWindowNumber) 
                    );
        }
        return firstFreeWindowNumber;
    }

    /**
     * Walks windows from 0 upward, skipping the first assumedInitSlots free windows so lower-port
     * nodes can take them.
     */
    private int searchFreeWindow(Set<Integer> allUsedWindows, int assumedInitSlots) {
        int result = -1;
        if (traceEnabled) {
            trace("===> searching for free window");
        }
        for (int windowNumber = 0; windowNumber <= getMaxWindow(); ++windowNumber) {
            if (isWindowDisabled(windowNumber)) {
                if (traceEnabled) {
                    trace("--->     skipping disabled window " + windowNumber);
                }
                continue;
            }
            if (allUsedWindows.contains(windowNumber) || isWindowUsed(windowNumber)) {
                if (traceEnabled) {
                    trace("--->     skipping used window " + windowNumber);
                }
                continue;
            }
            // A free window is returned only after all reserved windows have been skipped;
            // otherwise -1 stays the result.
            if (assumedInitSlots <= 0) {
                result = windowNumber;
                break;
            }
            if (traceEnabled) {
                trace("--->     skipping reserved window " + windowNumber);
            }
            --assumedInitSlots;
            if (traceEnabled) {
                trace("--->   privileged remaining " + assumedInitSlots);
            }
        }
        return result;
    }

}
