package com.tordarel.server.worker.manager;

import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.events.ServerEventNotificator;
import com.tordarel.server.execution.ExecutionHelper;
import com.tordarel.server.license.ServerLicenseManager;
import com.tordarel.server.worker.WorkerApiClientFactory;
import com.tordarel.server.worker.WorkerArtifactManager;
import com.tordarel.server.worker.WorkerInfo;
import com.tordarel.server.worker.WorkerMetricChannelProvider;
import com.tordarel.server.worker.settings.WorkerConfiguration;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Resource;

/**
 * Creates the worker instances of this server node and wires them with the services they need.
 * The worker is named after the node owning it.
 */
public class WorkerFactory {

	/** node ID used when the cluster does not name this node */
	private static final String DEFAULT_NODE_ID = "localhost";

	/**
	 * Ids start at 0 and grow by one for every worker, empty ones included, so no two workers from
	 * this factory share an id.
	 */
	private final AtomicLong workerIdSequence = new AtomicLong();

	private ClusterInfoGatherer clusterInfoGatherer;
	private ExecutorService executor;
	private WorkerProcessFactory processLauncher;
	private WorkerApiClientFactory apiFactory;
	private ServerLicenseManager licenseBean;
	private ServerConfiguration configuration;
	private WorkerConfiguration multiJvmConfiguration;
	private WorkerJobCleaner workerJobManager;
	private ServerEventNotificator serverEventNotificator;
	private WorkerArtifactManager artifactManager;
	private WorkerMetricChannelProvider workerMetricChannelProvider;
	private ExecutionHelper executionHelper;

	/**
	 * Creates a new worker, fully wired, in the STOPPED state. The worker process is launched when
	 * the worker is asked for its running state.
	 */
	public WorkerInfo createWorker() {
		// The common wiring from newWorker comes first, then the process, API and configuration
		// services that only a full worker gets.
		final RemoteWorker worker = newWorker();
		worker.setProcessLauncher(processLauncher);
		worker.setApiFactory(apiFactory);
		worker.setLicenseBean(licenseBean);
		worker.setCloverConfiguration(configuration);
		worker.setMultiJvmConfiguration(multiJvmConfiguration);
		worker.setArtifactManager(artifactManager);
		worker.setWorkerMetricChannelProvider(workerMetricChannelProvider);
		worker.setExecutionHelper(executionHelper);
		return worker;
	}

	/**
	 * Creates a worker that only reports its state: it has no process launcher or worker API, so it
	 * is used to hold an error that prevents the worker from running.
	 */
	public WorkerInfo createEmptyWorker() {
		// Has the executor, job cleaner and event notificator but no execution helper or API
		// factory, so calls that reach the worker API or checkConfiguration cannot work on it.
		return newWorker();
	}

	private RemoteWorker newWorker() {
		// The node ID becomes part of the worker name; the first worker on node "node1" is named
		// "[worker0@node1]".
		final RemoteWorker worker = new RemoteWorker(workerIdSequence.getAndIncrement(), getNodeId());
		worker.setExecutor(executor);
		worker.setWorkerJobManager(workerJobManager);
		worker.setServerEventNotificator(serverEventNotificator);
		return worker;
	}

	private String getNodeId() {
		// A null gatherer, a null node ID and an empty node ID all fall back to DEFAULT_NODE_ID.
		final String nodeId = clusterInfoGatherer != null ? clusterInfoGatherer.getNodeId() : null;
		return nodeId == null || nodeId.isEmpty() ? DEFAULT_NODE_ID : nodeId;
	}

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

	public void setExecutor(ExecutorService executor) {
		this.executor = executor;
	}

	@Resource
	public void setProcessLauncher(WorkerProcessFactory processLauncher) {
		this.processLauncher = processLauncher;
	}

	@Resource
	public void setApiFactory(WorkerApiClientFactory apiFactory) {
		this.apiFactory = apiFactory;
	}

	@Resource
	public void setLicenseBean(ServerLicenseManager licenseBean) {
		this.licenseBean = licenseBean;
	}

	@Resource
	public void setCloverConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Resource
	public void setMultiJvmConfiguration(WorkerConfiguration multiJvmConfiguration) {
		this.multiJvmConfiguration = multiJvmConfiguration;
	}

	@Resource
	public void setWorkerJobManager(WorkerJobCleaner workerJobManager) {
		this.workerJobManager = workerJobManager;
	}

	@Resource
	public void setServerEventNotificator(ServerEventNotificator serverEventNotificator) {
		this.serverEventNotificator = serverEventNotificator;
	}

	@Resource
	public void setArtifactManager(WorkerArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	@Resource
	public void setWorkerMetricChannelProvider(WorkerMetricChannelProvider workerMetricChannelProvider) {
		this.workerMetricChannelProvider = workerMetricChannelProvider;
	}

	@Resource
	public void setExecutionHelper(ExecutionHelper executionHelper) {
		this.executionHelper = executionHelper;
	}
}
