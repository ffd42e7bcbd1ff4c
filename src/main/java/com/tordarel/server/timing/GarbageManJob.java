/*
 * Periodic cleanup job. Once initialized and while the node is not stopped, it calls twelve
 * injected services in a fixed order. The job manager checks running jobs and then done jobs.
 * Stale concurrent executions, unused web service JDBC adapters, expired view data, non-debugging
 * jobs, obsolete listeners and data service invocation records are then cleaned up. Finally the
 * worker manager's stop is called, the job queue is cleaned and three caches are cleared. Each
 * service arrives through its own @Resource setter. A throwable from any step is logged and ends
 * that pass.
 */
package com.tordarel.server.timing;

import com.tordarel.server.dataservice.DataServiceJobManager;
import com.tordarel.server.events.ListenerEventAggregator;
import com.tordarel.server.execution.ConcurrentExecutionLimiter;
import com.tordarel.server.execution.ConnectionService;
import com.tordarel.server.debug.MiniGraphDataViewer;
import com.tordarel.server.job.JobManager;
import com.tordarel.server.job.debug.JobDebugService;
import com.tordarel.server.job.queue.JobQueue;
import com.tordarel.server.oauth2.OAuth2Manager;
import com.tordarel.server.worker.WorkerManager;
import com.tordarel.server.wrangler.WranglerService;
import com.tordarel.server.wsjdbc.WebServiceJdbcDelegate;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

public class GarbageManJob extends AbstractTimingJob {

	public static final String BEAN_NAME = "garbageManJob";
	
	/**
	 * Hides the base class's log field, so messages go to the GarbageManJob category.
	 */
	Logger log = Logger.getLogger(GarbageManJob.class);
	private ConcurrentExecutionLimiter concurrentExecutionGraphManager;
	private JobManager executionManager;
	private WebServiceJdbcDelegate webServiceJdbcDelegate;
	private MiniGraphDataViewer viewDataSupplier;
	private JobDebugService ctlDebugSupport;
	private ListenerEventAggregator listenerEventAggregator;
	private DataServiceJobManager dataServiceJobManager;
	private WorkerManager workerManager;
	private JobQueue jobQueue;
	private ConnectionService validateConnectionManager;
	private OAuth2Manager oAuth2Manager;
	private WranglerService wranglerManager;
	
	@Resource
	public void setConcurrentExecutionGraphManager(
			ConcurrentExecutionLimiter concurrentExecutionGraphManager) {
		this.concurrentExecutionGraphManager = concurrentExecutionGraphManager;
	}

	@Resource
	public void setExecutionManager(JobManager executionManager) {
		this.executionManager = executionManager;
	}

	/**
	 * The bean named wsJdbcDelegateImpl is injected, rather than the one matched by the default
	 * name derived from the property.
	 */
	@Resource(name="wsJdbcDelegateImpl")
	public void setWebServiceJdbcDelegate(WebServiceJdbcDelegate webServiceJdbcDelegate) {
		this.webServiceJdbcDelegate = webServiceJdbcDelegate;
	}
	
	@Resource
	public void setViewDataSupplier(MiniGraphDataViewer viewDataSupplier) {
		this.viewDataSupplier = viewDataSupplier;
	}
	
	@Resource
	public void setCtlDebugSupport(JobDebugService ctlDebugSupport) {
		this.ctlDebugSupport = ctlDebugSupport;
	}
	
	@Resource
	public void setListenerEventAggregator(ListenerEventAggregator listenerEventAggregator) {
		this.listenerEventAggregator = listenerEventAggregator;
	}

	@Resource
	public void setDataServiceJobManager(DataServiceJobManager dataServiceJobManager) {
		this.dataServiceJobManager = dataServiceJobManager;
	}
	@Resource
	public void setWorkerManager(WorkerManager workerManager) {
		this.workerManager = workerManager;
	}
	
 	@Resource
	public void setJobQueue(JobQueue jobQueue) {
		this.jobQueue = jobQueue;
	}
 	
 	@Resource
 	public void setValidateConnectionManager(ConnectionService validateConnectionManager) {
 		this.validateConnectionManager = validateConnectionManager;
 	}
 	
 	@Resource
 	public void setOAuth2Manager(OAuth2Manager oAuth2Manager) {
 		this.oAuth2Manager = oAuth2Manager;
 	}
 	
 	@Resource
 	public void setWranglerManager(WranglerService wranglerManager) {
 		this.wranglerManager = wranglerManager;
 	}

	@Override
	public void run() {
		try {
			if (isStopped()) {
				log.debug("GarbageMan STOPPED");
			} else if (isInitialized()) {
				log.debug("GarbageMan processing...");
				// The order matters for failures: an exception in any call skips every later call
				// until the next run.
				executionManager.checkRunningJobs();
				executionManager.checkDoneJobs();
				concurrentExecutionGraphManager.cleanupStaleJobs();
				webServiceJdbcDelegate.disposeUnusedAdapters();
				viewDataSupplier.removeExpired();
				ctlDebugSupport.purgeNonDebuggingJobs();
				listenerEventAggregator.removeObsoleteListeners();
				dataServiceJobManager.cleanupInvocationRecords();
				// Called on every cleanup pass, after the invocation records are cleaned and
				// before the job queue is cleaned.
				workerManager.stop();
				jobQueue.cleanupJobs();
				validateConnectionManager.cleanupCache();
				oAuth2Manager.cleanupCache();
				wranglerManager.cleanupCache();
				log.debug("GarbageMan done");
			} else {
				log.debug("GarbageMan still not enabled");
			}
		} catch (Throwable e) {
			log.error("GarbageMan job error:"+e.getMessage(),e);
		}
	}
	
	@Override
	public void setInitialized() {
		log.debug("GarbageMan enabled");
		super.setInitialized();
	}
}
