/*
 * Holds the single PortAllocator and keeps it in step with the worker.portRange server property.
 * Each getPortPool call rereads the property and builds a fresh ClusterPortPool or SimplePortPool
 * when the effective range differs, logging invalid values once per distinct text. The injected
 * collaborators must be set before init or getPortPool runs.
 */
package com.tordarel.server.worker.portpool;

import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.config.ServerConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.util.Pair;

/**
 * Exposes the port pool as a bean that re-creates the pool after the port range server property changes.
 */
public class PortPoolManager {

    public static final String PORT_POOL_MANAGER_BEAN_NAME = "portPoolManager";
    
    private static final Logger LOG = Logger.getLogger(PortPoolManager.class);
    
    private WorkerPortReserver workerPortManager;
    private ServerConfiguration configuration;
    private ClusterInfoGatherer clusterInfoGatherer;
    
    //forces initialization of the port pool
    public void init() {
        getPortPool();
    }
    
    /**
     * Replaced wholesale on a range change, so the new pool starts with no allocated or blocked
     * ports from the old one.
     */
    private PortAllocator portPool = null;
    
    /**
     * Errors gathered while comparing ranges are reported only when the pool is kept, so an
     * invalid value that maps to the current range is still logged.
     */
    public synchronized PortAllocator getPortPool() {
        if (portPool == null) {
            //initialize for the 1st time
            initPortPool();
        } else {
            //check whether port range has changed
            List<String> errors = new ArrayList<>();
            if (rangeChanged(errors)) {
                initPortPool();
            } else if (errors.size() > 0){
                //recognized range has not changed and is invalid
                reportRangeErrors(readPortRangeProperty(), errors);
            }
        }
        return portPool;
    }
    
    /**
     * Unlike getPortPool, this never rebuilds the pool and drops any parsing errors.
     */
    public synchronized boolean needsReinit() {
        if (portPool == null) {
            return true;
        }
        return checkRangeChanged();
    }
    
    /**
     * Raw property text of the last build; a differently written but numerically equal range keeps
     * both the pool and this text.
     */
    private String lastPortRange = null;

    private void initPortPool() {
        String portRangeExpr = readPortRangeProperty();
        List<String> errors = new ArrayList<>();
        // An unparsable or out-of-bounds value yields the default 10500-10600 range, so a pool is
        // built either way.
        Pair<Integer, Integer> range = PortRangeParser.parseRange(portRangeExpr, errors);
        if (errors.size() > 0) {
            reportRangeErrors(portRangeExpr, errors);
        }
        
        LOG.info("Initializing port pool with range " + range.getFirst() + "-" + range.getSecond());
        lastPortRange = portRangeExpr;

        // Cluster mode avoids windows used by other nodes on the same host; otherwise windows come
        // only from this pool's own state.
        if (clusterInfoGatherer.isClusterEnabled()) {        
            portPool = new ClusterPortPool(range.getFirst().intValue(), range.getSecond().intValue(), workerPortManager.createPortSource(), clusterInfoGatherer);
        } else {
            portPool = new SimplePortPool(range.getFirst().intValue(), range.getSecond().intValue());
        }
    }

    private boolean checkRangeChanged() {
        return rangeChanged(new ArrayList<String>());
    }
    
    /**
     * Identical text short-circuits; otherwise the parsed value is compared with the live pool's
     * bounds. Example: pool 10500-10600 and text 80-90 fail validation and fall back to the
     * default, which equals the pool, so false is returned with errors filled.
     */
    private boolean rangeChanged(List<String> errors) {
        String portRangeExpr = readPortRangeProperty();
        if (portRangeExpr.equals(lastPortRange)) {
            return false;
        } else {
            return PortRangeParser.isRangeChanged(new Pair<>(Integer.valueOf(portPool.getMinPort()), Integer.valueOf(portPool.getMaxPort())), portRangeExpr, errors);
        }
    }

    /**
     * Last expression whose errors were logged, so repeated calls with the same invalid value log
     * only once.
     */
    private String lastRangeProperty = null;
    private void reportRangeErrors(String portRangeExpr, List<String> errors) {
        if (errors.size() > 0) {
            //prompt only for changes of the value
            if (!portRangeExpr.equals(lastRangeProperty)) {
                lastRangeProperty = portRangeExpr; //remember the expression for future checks
                //report all issues on the just set range value
                for (String error : errors) {
                    LOG.error("Property worker.portRange = " + lastRangeProperty + ": " + error);
                }
            }
        } else {
            lastRangeProperty = null;
        }
    }
    
    private String readPortRangeProperty() {
        return configuration.getProperty("worker.portRange");
    }
    
    @Resource
    public void setWorkerPortManager(WorkerPortReserver workerPortManager) {
        this.workerPortManager = workerPortManager;
    }
    
    @Resource
    public void setConfiguration(ServerConfiguration configuration) {
        this.configuration = configuration;
    }
    
    @Resource
    public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
        this.clusterInfoGatherer = clusterInfoGatherer;
    }
    
}
