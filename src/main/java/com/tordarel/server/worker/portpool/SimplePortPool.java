package com.tordarel.server.worker.portpool;

import com.tordarel.server.worker.errors.WorkerCommandException;

/**
 * The simple implementation not considering cluster nodes.
 * It selects the lowest window that is neither used nor disabled in this pool.
 * 
 * This pool is quite naive (would provide the same port to different nodes).
 * 
 * This implementation does not require the ClusterInfo.
 * {@link ClusterPortPool} uses the ClusterInfo to consider the ports used by other nodes on the same host.
 */
public class SimplePortPool extends AbstractPortPool {

    public SimplePortPool(int minPort, int maxPort) {
        super(minPort, maxPort);
    }
    
    @Override
    protected int allocateWindow() throws WorkerCommandException {
        int windowNumber = 0;

        if (traceEnabled) {
            trace("###> " + toString());
        }
        
        // Beyond the last window windowLastOffset is -1, so these windows read as neither used nor
        // disabled and the loop stops there.
        while (isWindowUsed(windowNumber) || isWindowDisabled(windowNumber)) {
            if (traceEnabled) {
                trace("--->     skipping used/disabled window " + windowNumber);
            }
            ++windowNumber;
        }
        
        // A window past getMaxWindow means every window in the range is used or disabled.
        if (windowNumber < 0 || windowNumber > getMaxWindow()) {
            throw new WorkerCommandException("No more free ports in the port range " + getMinPort() + " - " + getMaxPort());
        }
        
        return windowNumber;
    }
    
    private boolean traceEnabled = LOG.isTraceEnabled();

    private void trace(String str) {
        LOG.trace(str);
    }
}
