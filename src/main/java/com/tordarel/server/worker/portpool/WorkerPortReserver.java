package com.tordarel.server.worker.portpool;

import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.worker.WorkerConfiguration;
import com.tordarel.server.worker.WorkerStatus;
import com.tordarel.server.worker.errors.WorkerCommandException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

/**
 * Manager for allocating network ports for worker.
 * 
 */
public class WorkerPortReserver {

	public static final String BEAN_NAME = "workerPortManager";
	private static final Logger LOG = Logger.getLogger(WorkerPortReserver.class);

	private PortPoolManager portPoolManager;

	private ServerConfiguration configuration;

	private ClusterInfoGatherer clusterInfoGatherer;

	private PortAvailabilityChecker portProbe;

	/**
	 * The current state of ports reservations managed by this manager
	 */
	private PortAllocator reservedPorts = null;
	
	private Integer serverPort;

	/*
	 * Picks up the current port pool. If the pool is unchanged, blocked ports
	 * are probed and the free ones are enabled again.
	 */
	private synchronized void refreshPool() {
		// The pool is compared by identity, so blocked ports are probed again only while the same
		// pool object is in use; a new pool replaces the old one without probing.
		PortAllocator newPorts = portPoolManager.getPortPool();
		if (reservedPorts == newPorts) {
			probeAndEnablePorts2();
		}
		reservedPorts = newPorts;
	}

	/**
	 * @return a port from pool a alocate to worker.
	 * @throws WorkerCommandException
	 */
	public int getWorkerPort() throws WorkerCommandException {
		refreshPool();
		return findFreePort();
	}

	/**
	 * Returns a port that was allocated and currently probes as free
	 * 
	 * @throws WorkerCommandException
	 */
	private synchronized int findFreePort() throws WorkerCommandException {
		for (;;) {
			// Loops until a probe succeeds; each busy port is blocked so it is not handed out
			// again, and the loop ends only when allocatePort returns a free port or throws.
			int port = reservedPorts.allocatePort();
			if (portProbe.isPortFree(port)) {
				return port;
			} else {
				LOG.warn("Worker port unavailable: " + port);
				reservedPorts.blockPort(port);
			}
		}
	}
	
	/**
	 *  this server's HTTP port number
	 *  (reserved for workers so we dont allocate it)
	 *  
	 */
	@SuppressFBWarnings(value="IS2_INCONSISTENT_SYNC",
			justification="httpServerPort: this is a hack, needs better solution, ignore for now")
	public int reserveServerPort () throws WorkerCommandException {
		// Allocated like any worker port so no worker gets the same number; reservePorts2 copies
		// it into every configuration and release methods never free it.
		serverPort = getWorkerPort(); 
		return serverPort;
	}

	/**
	 * Allocates all needed ports to the new nextConfig state and releases ports
	 * not needed anymore if switching to a new PortPool. <br>
	 * Reuses all previous ports if they were reserved from the current pool.
	 * If the pool needs to be reinitialized, the ports of previousConfig are
	 * released and new ports are chosen.
	 * 
	 * @param nextConfig is modified with new ports allocation.
	 * @param previousConfig is a previous configuration whose ports to possibly
	 *        reuse.
	 * @throws WorkerCommandException
	 */
	public synchronized void reservePorts2(
			WorkerConfiguration nextConfig,
			WorkerConfiguration previousConfig) throws WorkerCommandException {
		
		// On reinit the old ports belong to the old pool, so they are released first and
		// previousConfig is cleared so every port below is chosen anew.
		if(portPoolManager.needsReinit()) {
			if(previousConfig != null) {
				releasePorts2(previousConfig);
			}
			previousConfig = null; // Force choose new ports.
		}
		boolean ssl = isSslEnabled();
		boolean debug = isDebugEnabled();

		try {
			if (previousConfig != null) {
				// Ports that are no longer needed because SSL or debug was switched off are
				// released before refreshPool, so they are back in the pool for this round.
				if (!ssl && previousConfig.getSslPort() > 0
						&& reservedPorts.isAllocated(previousConfig.getSslPort()) ) {
					reservedPorts.releasePort(previousConfig.getSslPort());
				}
				if (!debug && previousConfig.getDebugPort() > 0
						&& reservedPorts.isAllocated(previousConfig.getDebugPort()) ) {
					reservedPorts.releasePort(previousConfig.getDebugPort());
				}
			}
			
			// Take new pool and probe ports that are currently blocked.
			refreshPool();
			
			// Set new ports. If reuse is possible just copy the value.
			nextConfig.setApiPort(
					previousConfig != null 
					&& previousConfig.getApiPort() > 0
					&& reservedPorts.isAllocated(previousConfig.getApiPort()) ?
					previousConfig.getApiPort() : findFreePort());
			nextConfig.setJmxPort(
					previousConfig != null 
					&& previousConfig.getJmxPort() > 0
					&& reservedPorts.isAllocated(previousConfig.getJmxPort()) ?
					previousConfig.getJmxPort() : findFreePort());

			if (ssl) {
				nextConfig.setSslPort(
						previousConfig != null 
						&& previousConfig.getSslPort() > 0
						&& reservedPorts.isAllocated(previousConfig.getSslPort()) ?
						previousConfig.getSslPort() : findFreePort());
			}
			if(debug) {
				nextConfig.setDebugPort(
						previousConfig != null 
						&& previousConfig.getDebugPort() > 0
						&& reservedPorts.isAllocated(previousConfig.getDebugPort()) ?
						previousConfig.getDebugPort() : findFreePort());
			}
			// May be null if reserveServerPort has not run, and auto-unboxing in setServerPort
			// would then throw.
			nextConfig.setServerPort(serverPort);
			
		} catch(WorkerCommandException ex) {
			LOG.fatal("Worker port unavailable: " + ex.getMessage());
			// Frees ports already placed into nextConfig so a failed reservation does not leak
			// them.
			releasePorts2(nextConfig);
			throw ex;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("After reservePorts(): " + reservedPorts.toString());
		}
	}

	/**
	 * Release all reserved ports in a given configuration.
	 * 
	 * @param worker
	 */
	public synchronized void releasePorts2(WorkerConfiguration worker) {
		if (worker.getApiPort() > 0) {
			reservedPorts.releasePort(worker.getApiPort());
			worker.setApiPort(0);
		}
		if (worker.getJmxPort() > 0) {
			reservedPorts.releasePort(worker.getJmxPort());
			worker.setJmxPort(0);
		}
		if (worker.getSslPort() > 0) {
			reservedPorts.releasePort(worker.getSslPort());
			worker.setSslPort(0);
		}
		if(worker.getDebugPort() > 0) {
			reservedPorts.releasePort(worker.getDebugPort());
			worker.setDebugPort(0);
		}
		// the server port is left untouched
		if (LOG.isDebugEnabled()) {
			LOG.debug("After releasePorts(): " + reservedPorts.toString());
		}
	}

	/**
	 * like releasePorts2() but 
	 * disables ports so they wont sneak-in later on
	 * 
	 * Release all reserved configuration ports into the rotting pool.
	 * 
	 * @param worker
	 */
	public synchronized void releaseAndDisablePorts2(
		WorkerConfiguration worker) {
		if (worker.getApiPort() > 0) {
			reservedPorts.releasePort(worker.getApiPort());
			// Release then block: the port is no longer allocated but stays unusable until
			// probeAndEnablePorts2 finds it free.
			reservedPorts.blockPort(worker.getApiPort());
			worker.setApiPort(0);
		}
		if (worker.getJmxPort() > 0) {
			reservedPorts.releasePort(worker.getJmxPort());
			reservedPorts.blockPort(worker.getJmxPort());
			worker.setJmxPort(0);
		}
		if (worker.getSslPort() > 0) {
			reservedPorts.releasePort(worker.getSslPort());
			reservedPorts.blockPort(worker.getSslPort());
			worker.setSslPort(0);
		}
		if(worker.getDebugPort() > 0) {
			reservedPorts.releasePort(worker.getDebugPort());
			reservedPorts.blockPort(worker.getDebugPort());
			worker.setDebugPort(0);
		}
		// the server port is left untouched
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("After releaseAndDisablePorts(): " + reservedPorts.toString());
		}
	}

	/**
	 * Iterates the pool and enables each port that is blocked and verified
	 * as free by portProbe.
	 */
	public synchronized void probeAndEnablePorts2() {
		// Inclusive range, so both getMinPort and getMaxPort are probed.
		for (int p = reservedPorts.getMinPort(); p <= reservedPorts.getMaxPort(); p++) {
			if (reservedPorts.isBlocked(p)) {
				if (portProbe.isPortFree(p)) {
					reservedPorts.unblockPort(p);
					if (LOG.isTraceEnabled()) {
						LOG.trace("Re-enabled port " + p);
					}
				} else {
					if (LOG.isTraceEnabled()) {
						LOG.trace("Keeping disabled port " + p);
					}
				}
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("After probeAndEnablePorts(): " + reservedPorts.toString());
		}
	}

	/**
	 * A port source for worker port reservers
	 */
	public interface WorkerPortSource {
		public List<Integer> getServerPorts(WorkerStatus status);
		public List<Integer> getWorkerPorts(WorkerStatus status);
	}

	/**
	 * Creates an repeatable port source which knows how to retrieve the current
	 * ports for a particular worker.
	 * 
	 * @return a port source
	 */
	public WorkerPortSource createPortSource() {
		return new WorkerPortSource() {

			@Override
			public List<Integer> getServerPorts(WorkerStatus status) {
				List<Integer> ports = new ArrayList<Integer>();
				// Always one element, even when the server port is 0.
				ports.add(status.getServerPort());
				return ports;
			}

			@Override
			public List<Integer> getWorkerPorts(WorkerStatus status) {
				List<Integer> ports = new ArrayList<Integer>();
				ports.add(status.getApiPort());
				ports.add(status.getJmxPort());
				
				/* ssl and debug ports are 0 when they have not been reserved */
				if(status.getSslPort() != 0) ports.add(status.getSslPort());
				if(status.getDebugPort() != 0) ports.add(status.getDebugPort());
				return ports;
			}
		};
	}

	/**
	 * @return true if ssl is enabled on worker
	 */
	private boolean isSslEnabled() {
		// property worker.ssl.enabled prevails over cluster configuration
		if( configuration.getProperty("worker.ssl.enabled") != null ) {
			// The property being present, whatever its value, overrides the cluster setting.
			return configuration.getBooleanProperty("worker.ssl.enabled");
		} else {
			return clusterInfoGatherer.isSslEnabledOnLocalNode();
		}
	}

	/**
	 * @return true if debug is enabled on worker
	 */
	private boolean isDebugEnabled() {
		// Debug is off when the property is absent.
		return configuration.getProperty("worker.enableDebug") != null && configuration.getBooleanProperty("worker.enableDebug");
	}

	@Resource
	public void setPortPoolManager(PortPoolManager portPoolManager) {
		this.portPoolManager = portPoolManager;
	}

	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

	@Resource
	public void setPortProbe(PortAvailabilityChecker portProbe) {
		this.portProbe = portProbe;
	}
}
