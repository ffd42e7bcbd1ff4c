/*
 * Serves the calls that other cluster nodes make on this node: each call checks the caller's node
 * token and then hands the request to a local service. The services cover job execution and
 * killing, sandbox file work, temp spaces, locks, task processing, logs, entity lifecycle hooks,
 * CTL debugging and worker control. All services arrive through setters, most of them
 * @Resource-annotated, and the class keeps no state of its own beyond those references. Each
 * method that takes a token calls security.verifyNodeToken before it delegates, so a rejected
 * token fails before any service is touched. Longer work reports back to the calling node later,
 * either through clusterProxy.processTaskCallback or through an invocation handle from
 * dispatchAsync.
 */
package com.tordarel.server.cluster.nodeapi;

import com.tordarel.server.cluster.ClusterCallExecutor;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.cluster.synchronizer.Lock;
import com.tordarel.server.cluster.synchronizer.Synchronizer;
import com.tordarel.server.archivator.TaskArchivatorProcessor;
import com.tordarel.server.archivator.TaskCallback;
import com.tordarel.server.authority.GraphRunHandle;
import com.tordarel.server.authority.RunHandle;
import com.tordarel.server.authority.SuspensionManager;
import com.tordarel.server.authority.TransformationJob;
import com.tordarel.server.debug.EdgeDebugService;
import com.tordarel.server.events.EventsHelper;
import com.tordarel.server.events.ServerEventStore;
import com.tordarel.server.events.types.ListenerTaskEvent;
import com.tordarel.server.execution.JobRegistry;
import com.tordarel.server.execution.RunRecordManager;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.commands.JobFilter;
import com.tordarel.server.facade.api.commands.SuspendCommand;
import com.tordarel.server.facade.api.exceptions.ClusterException;
import com.tordarel.server.facade.api.exceptions.SuspendedResourceException;
import com.tordarel.server.facade.api.exceptions.TempspaceUsedException;
import com.tordarel.server.facade.api.exceptions.TimeoutException;
import com.tordarel.server.facade.api.listing.RunRecordFilter;
import com.tordarel.server.facade.api.misc.FileFilter;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.facade.api.misc.TempSpaceInfo;
import com.tordarel.server.facade.api.resp.EdgeDebugInfo;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.facade.api.resp.SandboxItemDifference;
import com.tordarel.server.healthmonitor.HealthMonitor;
import com.tordarel.server.healthmonitor.HealthMonitorInfoWithHistory;
import com.tordarel.server.job.JobExecutor;
import com.tordarel.server.job.JobKiller;
import com.tordarel.server.job.JobManager;
import com.tordarel.server.job.debug.JobDebugService;
import com.tordarel.server.job.debug.RunEvent;
import com.tordarel.server.license.ServerLicenseManager;
import com.tordarel.server.lifecycle.LifecycleAware;
import com.tordarel.server.lifecycle.LifecycleAwareBase;
import com.tordarel.server.lifecycle.cluster.ReentrancyGuardLifecycleAware;
import com.tordarel.server.logging.LogType;
import com.tordarel.server.logging.LogsCollector;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.NodeStatus;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxLocation;
import com.tordarel.server.persistent.ServerTempSpace;
import com.tordarel.server.persistent.Storage;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskArchivator;
import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.persistent.User;
import com.tordarel.server.sandbox.SandboxManager;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.sandbox.SandboxValidator;
import com.tordarel.server.sandbox.sync.SandboxIndexSynchronizer;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.security.UserAccess;
import com.tordarel.server.tempmgr.TempFileManager;
import com.tordarel.server.tempmgr.TempSpaceManager;
import com.tordarel.server.utils.FileFilters;
import com.tordarel.server.utils.PropertyResolverHelper;
import com.tordarel.server.worker.WorkerManager;
import com.tordarel.server.worker.WorkerOperations;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.errors.WorkerException;
import com.tordarel.server.worker.manager.WorkerLifeCycleImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.ctl.debug.Breakpoint;
import org.jetel.ctl.debug.DebugCommand;
import org.jetel.ctl.debug.ListVariableResult;
import org.jetel.ctl.debug.RunToMark;
import org.jetel.ctl.debug.StackFrame;
import org.jetel.graph.Result;
import org.jetel.graph.dictionary.DictionaryValuesContainer;
import org.jetel.util.ExceptionUtils;

/**
 * Methods that wrap their delegate in try/catch log the cause at info and throw ClusterException
 * with the cause attached; none of them declares it, so it is unchecked. Methods without a try let
 * the delegate's exceptions reach the calling node unchanged.
 */
public class ClusterNodeApiImpl implements ClusterNodeApi {
	
	final static Logger logger = Logger.getLogger(ClusterNodeApiImpl.class);
	
	/**
	 * Supplies this node's id, node info and HTTP URL. The id is also written into invocation
	 * handles and substituted into archive zip names.
	 */
	private ClusterInfoGatherer clusterInfoGatherer;
	/**
	 * Holds this node's running and finished jobs by run id; setApprovedPhaseNumber and
	 * getRemoteEdgeDataSourceLocation read those maps.
	 */
	private JobRegistry localExecutionManager;
	private SecurityService security;
	private JobManager executionManager;
	/**
	 * Performs the file and folder operations on this node once a Storage object has been resolved
	 * through sandboxManager: create, delete, set times, list, fetch data.
	 */
	private SandboxManager localSandboxManager;
    /**
     * Resolves storage codes to cached Storage objects for every sandbox method here. It also
     * serves copy, move, content listing, item names and cache invalidation itself.
     */
    private SandboxManager2 sandboxManager;
    private SandboxIndexSynchronizer storageIndexer;
	private EventsHelper eventsHelper;
	private TempSpaceManager tempSpaceManager;
	private TempFileManager tempFileManager;
	private JobExecutor jobExecutor;
	private JobKiller jobKiller;
	private EdgeDebugService serverEdgeDebugger;
	private Synchronizer synchronizer;
	private SuspensionManager suspensionManager;
	private TaskArchivatorProcessor taskProcessorArchivator;
	private SandboxValidator sandboxValidator;
	private LogsCollector logsCollector;
	/**
	 * Lifecycle handlers keyed by the fully qualified class name of the entity they handle, read
	 * only by getLifecycleAware.
	 */
	private Map<String, LifecycleAware<Object, Object>> lifeCycleAwareBeans;
	private PropertyResolverHelper propertyResolverHelper;
	private ServerLicenseManager licenseBean;
	private ClusterProxy clusterProxy;
	private JobDebugService ctlDebugSupport;
	private ServerEventStore serverEventStore;
	private HealthMonitor healthMonitor;
	private WorkerManager workerManager;
	private RunRecordManager runRecordHelper;
	/**
	 * Runs the tasks that dispatchAsync submits under their invocation handles.
	 */
	private NodeTaskExecutor clusterNodeAsyncExecutor;
	/**
	 * Receives the responses that other nodes send back for earlier asynchronous calls, matched by
	 * invocation handle in processCallback.
	 */
	private ClusterCallExecutor asyncDispatcher;
	
	@Resource
	public void setSuspensionManager(SuspensionManager suspensionManager) {
		this.suspensionManager = suspensionManager;
	}

	@Resource(name="taskProcessor_archivator")
	public void setTaskProcessorArchivator(
			TaskArchivatorProcessor taskProcessorArchivator) {
		this.taskProcessorArchivator = taskProcessorArchivator;
	}

	@Resource
	public void setJobKiller(JobKiller jobKiller) {
		this.jobKiller = jobKiller;
	}

	@Resource
	public void setServerEdgeDebugger(EdgeDebugService serverEdgeDebugger) {
		this.serverEdgeDebugger = serverEdgeDebugger;
	}

	@Resource
	public void setJobExecutor(JobExecutor jobExecutor) {
		this.jobExecutor = jobExecutor;
	}

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

	@Resource
	public void setLocalExecutionManager(JobRegistry graphExecutionManager) {
		this.localExecutionManager = graphExecutionManager;
	}

	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}

	@Resource
	public void setLocalSandboxManager(SandboxManager sandboxManager) {
		this.localSandboxManager = sandboxManager;
	}
	
	@Resource
	public void setExecutionManager(JobManager executionManager) {
		this.executionManager = executionManager;
	}
	
	@Resource
	public void setSandboxManager(SandboxManager2 sandboxManager) {
		this.sandboxManager = sandboxManager;
	}
	
	@Resource
	public void setStorageIndexer(SandboxIndexSynchronizer sandboxIndexer) {
		this.storageIndexer = sandboxIndexer;
	}

	@Resource
	public void setSynchronizer(Synchronizer synchronizer) {
		this.synchronizer = synchronizer;
	}

	@Resource
	public void setEventsHelper(EventsHelper eventsHelper) {
		this.eventsHelper = eventsHelper;
	}
	
	@Resource
	public void setTempSpaceManager(TempSpaceManager tempSpaceManager) {
		this.tempSpaceManager = tempSpaceManager;
	}

	@Resource
	public void setTempFileManager(TempFileManager tempFileManager) {
		this.tempFileManager = tempFileManager;
	}

	@Resource
	public void setSandboxValidator(SandboxValidator sandboxValidator) {
        this.sandboxValidator = sandboxValidator;
    }
	
    @Resource
    public void setLogsCollector(LogsCollector logsCollector) {
		this.logsCollector = logsCollector;
	}

	@Resource
    public void setPropertyResolverHelper(PropertyResolverHelper propertyResolverHelper) {
		this.propertyResolverHelper = propertyResolverHelper;
	}

    public void setLifeCycleAwareBeans(Map lifeCycleAwareBeans) {
        this.lifeCycleAwareBeans = lifeCycleAwareBeans;
    }
    
    /**
     * Injected from the resource named li. The setter is final, so a subclass can't override this
     * injection point.
     */
    @Resource(name="li")
	public final void setLicenseBean(ServerLicenseManager licenseBean) {
		this.licenseBean = licenseBean;
	}
    
    @Resource
    public final void setClusterProxy(ClusterProxy clusterProxy) {
		this.clusterProxy = clusterProxy;
	}
    
    @Resource
	public void setCtlDebugSupport(JobDebugService ctlDebugSupport) {
		this.ctlDebugSupport = ctlDebugSupport;
	}
    
    @Resource
	public void setServerEventStore(ServerEventStore serverEventStore) {
		this.serverEventStore = serverEventStore;
	}

    @Resource
	public void setHealthMonitor(HealthMonitor healthMonitor) {
		this.healthMonitor = healthMonitor;
	}

    @Resource
	public void setWorkerManager(WorkerManager workerManager) {
		this.workerManager = workerManager;
	}

    @Resource
    public void setRunRecordHelper(RunRecordManager runRecordHelper) {
		this.runRecordHelper = runRecordHelper;
	}

	@Resource
	public void setClusterNodeAsyncExecutor(NodeTaskExecutor clusterNodeAsyncExecutor) {
		this.clusterNodeAsyncExecutor = clusterNodeAsyncExecutor;
	}

	@Resource
	public void setAsyncDispatcher(ClusterCallExecutor asyncDispatcher) {
		this.asyncDispatcher = asyncDispatcher;
	}

	@Override
    public RunRecord executeJob(final String token, final JobExecutionCommand cmd) {
        // The user is looked up outside the try, so a failure resolving cmd.getUserId() reaches
        // the caller unwrapped instead of as ClusterException.
        security.verifyNodeToken(token);
        final User executor = security.getUserById(cmd.getUserId());
        try {
            // Sets the delegated flag on the caller's command object itself before the job starts,
            // so the executor sees the command as delegated.
            cmd.setDelegated(true);
            // Only the bean of the asynchronous execution response is returned; any messages
            // attached to that response are not passed on to the calling node.
            Response<RunRecord> result = jobExecutor.executeJobAsync(executor, cmd);
            return result.getBean();
        } catch (SuspendedResourceException e) {
            throw e;
        } catch (Exception e) {
            logger.info("Pass local exception to client", e);
            throw new ClusterException("cannot execute job " + cmd, e);
        }
    }

    @Override
    public Response<List<RunRecord>> killLocalJob(String token, long runId, boolean force) {
        security.verifyNodeToken(token);
        try {
            // The kill runs as the system user, not as a user sent by the caller, and the killer's
            // response of run records is returned unchanged.
            return jobKiller.killLocalJob(security.getSystemUser(), runId, force);
        } catch (Exception e) {
            logger.info("Pass local exception to client", e);
            throw new ClusterException("cannot kill graph " + runId, e);
        }
    }

    @Override
    public RunRecord getRunRecordForRunningGraph(String token, long runId, Result result, boolean waitForResult, long timeout) {
        security.verifyNodeToken(token);
        try {
            return executionManager.getRunRecordForRunningLocally(runId, result, waitForResult, timeout);
        } catch (TimeoutException e) {
        	logger.info("Pass local exception to client", e);
        	throw e;
        } catch (Exception e) {
            logger.info("Pass local exception to client", e);
            throw new ClusterException("cannot get RunRecord for " + runId, e);
        }
    }

	@Override
	public long getExecutionLogSize(String token, long runId) {
		security.verifyNodeToken(token);
		try {
			// Delegates to executionManager and returns its long unchanged; any failure is wrapped
			// with the run id in the message.
			return this.executionManager.getExecutionLogSize(runId);
		} catch (Exception e) {
			logger.info("Pass local exception to client", e);
			throw new ClusterException("cannot get log size for " + runId, e);
		}
	}

	@Override
    public Response<List<RunRecord>> killLocalJobs(final String token, final User user, final JobFilter filter, boolean forceJobKill) {
        security.verifyNodeToken(token);
        try {
            // Runs with the user the calling node passes in, unlike killLocalJob, which always
            // uses the system user; forceJobKill is passed straight through.
            return jobKiller.killLocalJobs(user, filter, forceJobKill);
        } catch (Exception e) {
            logger.info("Pass local exception to client", e);
            throw new ClusterException("cannot kill all graphs by filter " + filter + " : ", e);
        }
    }

	@Override
    public String getNodeName() {
    	// Takes no token and writes an info line on every call, then returns this node's id from
    	// clusterInfoGatherer.
    	logger.info("ClusterJMX.isAlive() called");
        return clusterInfoGatherer.getNodeId();
    }
	
	@Override
    public NodeInfo getNodeInfo() {
		// The isDebugEnabled guard only skips the log call; node info is returned either way, and
		// no token is checked.
		if (logger.isDebugEnabled()) {
			logger.debug("ClusterJMX.getNodeInfo called");
		}
		return clusterInfoGatherer.getNodeInfo();
	}

    @Override
    public Response<Object> createSandboxFolder(final String token, final String storageCode, final String path,
            final boolean makeParents) {
        security.verifyNodeToken(token);
        try {
            // The storage code is resolved through the cache only; the resulting Storage is passed
            // to localSandboxManager as is, with no null check of its own in this method.
            Storage storage = sandboxManager.getCachedStorageByCode(storageCode);
            return localSandboxManager.createSandboxFolder(storage, path, makeParents);
        } catch (Exception e) {
            logger.info("Pass local exception to client", e);
            // The storage part of the message is left out when storageCode is null: path a/b in
            // code S gives "cannot create storage folder a/b in storage S", and a null code gives
            // "cannot create storage folder a/b " with a trailing space.
            throw new ClusterException("cannot create storage folder " + path + " " + (storageCode != null ? "in storage " + storageCode : ""), e);
        }
    }

    @Override
    public Response<Object> createSandboxFile(final String token, final String storageCode, final String path,
            final boolean makeParents) {
        security.verifyNodeToken(token);
    	try {
    		Storage storage = sandboxManager.getCachedStorageByCode(storageCode);
	        // File creation passes the system user, whereas createSandboxFolder passes no user at
	        // all.
	        return localSandboxManager.createSandboxFile(security.getSystemUser(), storage, path, makeParents);
    	} catch (Exception e) {
            logger.info("Pass local exception to client", e);
            throw new ClusterException("cannot create storage file " + path + " " + (storageCode != null ? "in storage " + storageCode : ""), e);
        }
    }
    
    @Override
    public Response<Object> setLastModified(final String token, final String storageCode, final String path, final Date date) {
        security.verifyNodeToken(token);
    	try {
    		Storage storage = sandboxManager.getCachedStorageByCode(storageCode);
	        // Date overload of setLastModified; a second overload below takes the time as a long.
	        return localSandboxManager.setLastModified(storage, path, date);
    	} catch (Exception e) {
            logger.info("Pass local exception to client", e);
            throw new ClusterException("cannot change modification date " + path + " " + (storageCode != null ? "in storage " + storageCode : ""), e);
        }
    }
    
    @Override
    public Response<Object> deleteSandboxFile(final String token, final String storageCode, final String path) {
        security.verifyNodeToken(token);
    	try {
    		Storage storage = sandboxManager.getCachedStorageByCode(storageCode);
	        // Deletion runs as the system user; the folder variant below takes no user but has a
	        // recursive flag.
	        return localSandboxManager.deleteSandboxFile(security.getSystemUser(), storage, path);
    	} catch (Exception e) {
            logger.info("Pass local exception to client", e);
            throw new ClusterException("cannot delete storage file " + path + " " + (storageCode != null ? "in storage " + storageCode : ""), e);
        }
    }

    @Override
    public Response<SandboxItem> fetchSandboxItem(final String token, final String origStorageCode,
            final String origPath, final String targetStorageCode, final String targetPath, final boolean overwrite) {
        security.verifyNodeToken(token);
        try {
            // Origin and target storages may differ; both codes are resolved through the same
            // cache before the copy.
            Storage origStorage = sandboxManager.getCachedStorageByCode(origStorageCode);
            Storage targetStorage = sandboxManager.getCachedStorageByCode(targetStorageCode);
            // Calls copySandboxFile as the system user, with the overwrite flag passed through
            // unchanged, and returns its response as is.
            Response<SandboxItem> response = sandboxManager.copySandboxFile(security.getSystemUser(), origStorage, origPath,
                    targetStorage, targetPath, overwrite);
            return response;
        } catch (Exception e) {
            logger.info("Pass local exception to client", e);
            throw new ClusterException(String.format("cannot copy file from (storage=%s, path=%s) to (storage=%s, path=%s)",
                    origStorageCode, origPath, targetStorageCode, targetPath), e);
        }
    }

    @Override
    public Response<List<SandboxItem>> fetchSandboxItems(final String token, final String originStorageCode, final String originPath, final String targetStorageCode,
            final String targetPath, final boolean overwrite) {
        security.verifyNodeToken(token);
        try {
            Storage originStorage = sandboxManager.getCachedStorageByCode(originStorageCode);
            Storage targetStorage = sandboxManager.getCachedStorageByCode(targetStorageCode);
            // Calls moveSandboxFile instead of a copy, as the system user, and returns the list of
            // items from its response.
            return sandboxManager.moveSandboxFile(security.getSystemUser(), originStorage, originPath, targetStorage, targetPath, overwrite);
        } catch (Exception e) {
            logger.info("Pass local exception to client", e);
            throw new ClusterException(String.format("cannot copy file from (storage=%s, path=%s) to (storage=%s, path=%s)",
                    originStorageCode, originPath, targetStorageCode, targetPath), e);
        }
    }

    @Override
    public Response<Object> deleteSandboxFolder(final String token, final String storageCode, final String path,
            final boolean recursive) {
        security.verifyNodeToken(token);
        try {
            Storage storage = sandboxManager.getCachedStorageByCode(storageCode);
            // The recursive flag is passed through as given; no user is passed for folder
            // deletion.
            return localSandboxManager.deleteSandboxFolder(storage, path, recursive);
        } catch (Exception e) {
            logger.info("Pass local exception to client", e);
            throw new ClusterException("cannot delete storage folder " + path + " " + (storageCode != null ? "in storage " + storageCode : ""), e);
        }
    }
    
    @Override
    public SandboxItem[] getFolderContent(final String token, final String storageCode, final String path,
            final boolean recursive, final FileFilters.SerializableFilter filter) {
        security.verifyNodeToken(token);
    	try {
    		Storage storage = sandboxManager.getCachedStorageByCode(storageCode);
    		// A cache miss triggers one invalidation of the local caches and a second lookup. If
    		// the storage is still missing, the NullPointerException thrown here is caught below
    		// and reaches the caller as ClusterException.
    		if (storage == null) {
    		    sandboxManager.invalidateLocalCaches();
                storage = sandboxManager.getCachedStorageByCode(storageCode);
                if (storage == null) {
                    throw new NullPointerException("Cannot found storage:\"" + storageCode + "\" in the cache.");
                }
    		}
		    // Listing uses the read-only system user, unlike the write methods above, which use
		    // getSystemUser.
		    SandboxItem[] response = localSandboxManager.getFolderContent(security.getSystemReadOnlyUser(),
		            storage, path, recursive, filter);
			return response;
	    } catch (Exception e) {
	        logger.info("Pass local exception to client", e);
	        throw new ClusterException("cannot get folder " + path + " content " + (storageCode != null ? "in the storage " + storageCode : ""), e);
	    }
    }
    
    @Override
    public Response<SandboxItem[]> getSandboxItems(final String token, final String storageCode, final FileFilters.SerializableFilter filter) {
        security.verifyNodeToken(token);
    	try {
    		Storage storage = sandboxManager.getCachedStorageByCode(storageCode);
	        // Unlike getFolderContent, a missing storage here is not retried after a cache reload;
	        // the lookup result is passed on directly.
	        return sandboxManager.getStorageContent(security.getSystemUser(), storage, filter);
	    } catch (Exception e) {
	        logger.info("Pass local exception to client", e);
	        throw new ClusterException("cannot get sandbox content " + (storageCode != null ? " sandbox:" + storageCode : ""), e);
	    }
    }
    
    @Override
    public Collection<String> getSandboxItemNames(String token, String storageCode, String path) {
        security.verifyNodeToken(token);
        try {
            Storage storage = sandboxManager.getCachedStorageByCode(storageCode);
            // Returns only the item names under path, as listed by sandboxManager for the system
            // user.
            return sandboxManager.getSandboxItemNames(security.getSystemUser(), storage, path);
        } catch (Exception e) {
            logger.info("Pass local exception to client", e);
            throw new ClusterException("Cannot count sandbox items, storage: " + storageCode + ", path: " + path, e);
        }
    }

    @Override
    public SandboxItem getSandboxItem(final String token, final String storageCode, final String path) {
        security.verifyNodeToken(token);
        try {
            Storage storage = sandboxManager.getCachedStorageByCode(storageCode);
            // Single-item reads use the read-only system user, the same as getFolderContent.
            return localSandboxManager.getSandboxItem(security.getSystemReadOnlyUser(), storage, path);
        } catch (Exception e) {
            logger.info("Pass local exception to client", e);
            throw new ClusterException("cannot get sandbox item " + path + " " + (storageCode != null ? "in storage " + storageCode : ""), e);
        }
    }

    @Override
    public Response<Object> setLastModified(final String token, final String storageCode, final String path, final long lastModified) {
        security.verifyNodeToken(token);
        try {
            Storage storage = sandboxManager.getCachedStorageByCode(storageCode);
            // Long overload of setLastModified, passed straight to localSandboxManager; the Date
            // overload above does the same with a Date.
            return localSandboxManager.setLastModified(storage, path, lastModified);
        } catch (Exception e) {
        	logger.info("Pass local exception to client", e);
            throw new ClusterException("cannot set lastModified " + path + " " + (storageCode != null ? " in storage " + storageCode : ""), e);
        }
    }
    
	@Override
	public Response<TaskLog> processTask(String token, IServerEvent event,
			Task task, TaskCallback taskCallback) {
		security.verifyNodeToken(token);
		
		// Created before the try so the finally block always has a response to send, even when
		// processing fails before processTaskLocally returns.
		Response<TaskLog> taskLogResponse = new Response<TaskLog>();
		try {
			logger.info("Task delegated from '" + taskCallback.getNodeId() + "' node: " + task);
			
			// eventWithUser refers to the same object as event, so setUser changes the caller's
			// event; the user is looked up by the event's own user id.
			IServerEvent eventWithUser = null;
			eventWithUser = event;
			User user = security.getUserById(event.getUserId());
			eventWithUser.setUser(user);
			
			// -- process task locally
			taskLogResponse = eventsHelper.processTaskLocally(eventWithUser, task, taskCallback);
			
		} catch (Exception e) {
			logger.info("Passing local exception to the client", e);
			// -- put exception into the response
			Message errorMessage = Message.createTextMsg(Response.MessageType.error, ExceptionUtils.getMessage("Cannot process task: " + task, e));
			// The error message goes into the response that the finally block sends back, so the
			// originating node sees the failure through its callback as well as through the thrown
			// ClusterException.
			taskLogResponse.addMessage(errorMessage);

			throw new ClusterException("Cannot process task: " + task, e);
		} finally {
			// * -- send answer
			clusterProxy.processTaskCallback(taskCallback.getNodeId(), taskCallback, taskLogResponse);
		}
		
		// On success this same response has already been sent to the originating node by the
		// finally block before it is returned here.
		return taskLogResponse;
	}
	
    @Override
    public Response<Object> processTaskCallback(final String token, TaskCallback taskCallback, Response<TaskLog> taskCallbackResponse) {
        security.verifyNodeToken(token);
        try {
            logger.debug("task callback from another node:" + taskCallback);
            // Delivers the outcome of a task that this node handed to another node; success
            // returns an empty Response with no bean.
            eventsHelper.processTaskCallback(taskCallback, taskCallbackResponse);
            return new Response<Object>();

        } catch (Exception e) {
            logger.info("Pass local exception to client", e);
            throw new ClusterException("cannot processTaskCallback delegated from another node; taskCallbackId:" + taskCallback, e);
        }
    }

    @Override
	public void setApprovedPhaseNumber(String token, long runId, int approvedPhaseNumber, Map<Long, GraphRunHandle> nodeWorkers, DictionaryValuesContainer dictionaryValues) {
		security.verifyNodeToken(token);
		// Only jobs still in the running map are updated; a finished or unknown run id makes this
		// call do nothing and report nothing.
		IRuntimeEnvironment runtime = localExecutionManager.getRunningJobsUnmodifiable().get(runId);
		if (runtime != null) {
			// The cast assumes each running job on this node is a TransformationJob; any other
			// type fails with ClassCastException.
			TransformationJob runningJob = (TransformationJob) runtime;
			
        	// Workers and the approved phase are set under the job's monitor, so code that
        	// synchronizes on the same job sees both updates together.
        	synchronized (runningJob) {
				runningJob.setWorkers(nodeWorkers);
	        	RunHandle runtimeHandle = runningJob.getRuntime();
	    		// With no runtime handle, only the workers map is replaced and the phase number
	    		// and dictionary values are not applied.
	    		if (runtimeHandle != null) {
	    			runtimeHandle.setApprovedPhase(approvedPhaseNumber, dictionaryValues);
	    		}
			}
		}
	}

	@Override
	public Response<Boolean> clearTempSpace(String token, ServerTempSpace tempSpace) {
		logger.debug("addTempSpace");
		security.verifyNodeToken(token);

		// Created before the try so a RuntimeException leaves a fresh response carrying only the
		// error message, which is returned instead of propagating.
		Response<Boolean> result = new Response<Boolean>();
		try {
			result = tempSpaceManager.createSingleLocalTempSpace(tempSpace);
		} catch (RuntimeException e) {
			result.addMessage(Message.createKeyMsg(Response.MessageType.error, "MSG_TEMP_SPACE_CREATION_ERROR", e));
			logger.error("MSG_TEMP_SPACE_CREATION_ERROR", e);
		}
		return result;
	}
	
	@Override
	public Response<Boolean> deleteTempSpace(String token, ServerTempSpace tempSpace, boolean checkOnly, boolean ignoreFinished,
			boolean deleteFiles) throws TempspaceUsedException, IOException {
		logger.debug("deleteTempSpace");
		security.verifyNodeToken(token);

		// Unlike clearTempSpace, no failure is caught here: TempspaceUsedException and IOException
		// reach the calling node as declared, and the three flags pass through unchanged.
		return tempSpaceManager.deleteTempSpace(tempSpace, checkOnly, ignoreFinished, deleteFiles);
	}

	@Override
	public Response<Boolean> disableTempSpace(String token, ServerTempSpace tempSpace) {
		logger.debug("disableTempSpace");
		security.verifyNodeToken(token);

		return tempSpaceManager.disableTempSpace(tempSpace);
	}
    
	@Override
	public Response<Boolean> enableTempSpace(String token, ServerTempSpace tempSpace) {
		logger.debug("enableTempSpace");
		security.verifyNodeToken(token);

		return tempSpaceManager.enableTempSpace(tempSpace);
	}
	
	@Override
	public List<TempSpaceInfo> getTempSpaceInfos(String token) {
		logger.debug("localTempSpaces");
		security.verifyNodeToken(token);

		return tempSpaceManager.localTempSpacesInfo();
	}
	
	@Override
	public Response<Set<Long>> getRunIdsByFilter(String token, RunRecordFilter filter) {
		security.verifyNodeToken(token);

		// The run ids are those returned by tempFileManager.cleanTempFiles for the filter, set as
		// the bean of a new response without messages.
		Set<Long> result = tempFileManager.cleanTempFiles(filter);
		
		Response<Set<Long>> response = new Response<>();
		response.setBean(result);
		return response;
	}

	@Override
	public Response<Set<Long>> getRunIdsByFilter(String token, RunRecordFilter filter, String zipName) {
		security.verifyNodeToken(token);
		
		// The %nodeId% placeholder is replaced only when this node has an id, and every occurrence
		// is replaced: temp_%nodeId%.zip on node n1 becomes temp_n1.zip. With no node id the name
		// is used as given; a null zipName fails only when the id is set.
		if (clusterInfoGatherer.getNodeId() != null && zipName.contains("%nodeId%")) {
			zipName = zipName.replace("%nodeId%", clusterInfoGatherer.getNodeId());
		}
		
		// Archives the matching temp files into the resolved zip name and returns the run ids that
		// tempFileManager reports for them.
		Set<Long> result = tempFileManager.archiveTempFiles(filter, zipName);
		
		Response<Set<Long>> response = new Response<>();
		response.setBean(result);
		return response;
	}

	@Override
	public Response<Collection<Long>> getRunIdsUsingTempSpace(String token, ServerTempSpace space) {
		logger.debug("getRunIdsUsingTempSpace");
		security.verifyNodeToken(token);
		
		return tempSpaceManager.getRunIdsUsingTempSpace(space);
	}

	@Override
	public Response<Boolean> createLocationRoot(String token, SandboxLocation sandboxLocation) {
		logger.debug("createLocationRoot");
		security.verifyNodeToken(token);
		
		// Delegated to localSandboxManager with no try, so its exceptions reach the caller
		// unwrapped.
		return localSandboxManager.createLocationRoot(sandboxLocation);
	}
 
	@Override
	public List<EdgeDebugInfo> getEdgeDebugInfo(String token, long debugRunId, String edgeId) {
		if (logger.isDebugEnabled())
			logger.debug("getEdgeDebugInfo");
			
		security.verifyNodeToken(token);

		// Returns the edge debug data this node holds for the run and edge, with no merging from
		// other nodes.
		return serverEdgeDebugger.listLocalEdgeDebugInfo(debugRunId, edgeId);
	}
	
	@Override
	public Response<Lock> approveLock(String token, Lock lock) {
		if (logger.isDebugEnabled()) logger.debug("lock() " + lock);
		security.verifyNodeToken(token);
		
		// Decides on a lock requested by another node through this node's synchronizer and returns
		// its decision unchanged.
		return synchronizer.approveLock(lock);
	}

	@Override
	public Response<Boolean> isLockValid(String token, Lock lockToMine) {
		if (logger.isDebugEnabled()) logger.debug("isLockValid() " + lockToMine);
		security.verifyNodeToken(token);

		// Checks the lock against this node's local lock state only.
		return synchronizer.isLockValidLocally(lockToMine);
	}
	
	@Override
	public void archive(String token, User user, TaskArchivator archivator, TaskArchivatorProcessor.ArchiveRequest archiveRequest) {
		security.verifyNodeToken(token);
		
		// The archive starts asynchronously and this method returns without waiting for it or
		// reporting its outcome.
		taskProcessorArchivator.archiveThisNodeAsync(user, archivator, archiveRequest);
	}
	
	@Override
	public void archiveCallback(String token, Response<Object> response, TaskArchivatorProcessor.ArchiveRequest archiveRequest) {
		security.verifyNodeToken(token);
		
		// Callback responses are stored by the task log id carried in the archive request.
		taskProcessorArchivator.addCallbackResponse(archiveRequest.getTaskLogId(), response);
	}
	
	@Override
	public Response<Object> validateStorageRoot(String token, Storage storage) {
		security.verifyNodeToken(token);
		// SandboxLocation is tested before Sandbox; any other Storage type gets null as its
		// response instead of an error.
		if (storage instanceof SandboxLocation)
			return sandboxValidator.validateLocationRoot((SandboxLocation) storage);
		if (storage instanceof Sandbox)
			return sandboxValidator.validateSandboxRoot((Sandbox) storage);
		return null;
	}
	
	@Override
	public Response<String> getLogTail(String token, LogType type, LocalDateTime lastLogCheck) {
		security.verifyNodeToken(token);
		
		// Returns only the log of the given type written since lastLogCheck, as LogsCollector
		// computes it.
		return logsCollector.getLogTail(type, lastLogCheck);
	}
	
	@Override
	public Response<Object> trimLog(String token, LogType type, int size) {
		security.verifyNodeToken(token);
		
		// Trimming is done through LogsCollector.setSize with the requested size.
		return logsCollector.setSize(type, size);
	}

	@Override
	public Response<Integer> getLogSize(String token, LogType type) {
		security.verifyNodeToken(token);
		
		return logsCollector.getSize(type);
	}
	
	@Override
	public void refresh() {
		// Takes no token and does no work; the call itself is the echo, and its only trace is a
		// debug-level log line.
		if (logger.isDebugEnabled()) {
			logger.debug("Echo successed for node " + clusterInfoGatherer.getNodeId());
		}
	}
	
	@Override
	public Response<NodeStatus> suspend(String token, SuspendCommand command) {
		security.verifyNodeToken(token);
		// Suspends this node alone; any spread to other nodes is left to the caller.
		return suspensionManager.doSuspendThisNode(command);
	}

	@Override
	public Response<NodeStatus> resume(String token, SuspendCommand command) {
		security.verifyNodeToken(token);
		// Resumes this node alone, with the same command type as suspend.
		return suspensionManager.doResumeThisNode(command);
	}
	
	@Override
    public Response<Object> validate(String token, Object entity) { 
		security.verifyNodeToken(token);
		// Each lifecycle hook resolves its handler by the entity's runtime class, so a subclass
		// entity needs its own map entry or it gets the dummy handler.
		return getLifecycleAware(entity).validate(entity); 
	}
	
	@Override
    public Response<Object> preUpdate(String token, Object entity) { 
		security.verifyNodeToken(token);
		return getLifecycleAware(entity).preUpdate(entity); 
	}
	
	@Override
    public Response<Object> preCreate(String token, Object entity) { 
		security.verifyNodeToken(token);
		return getLifecycleAware(entity).preCreate(entity); 
	}
	
	@Override
    public Response<Object> updated(String token, Object entity) { 
		security.verifyNodeToken(token);
		return getLifecycleAware(entity).updated(entity); 
	}
	
	@Override
    public Response<Object> created(String token, Object entity) { 
		security.verifyNodeToken(token);
		return getLifecycleAware(entity).created(entity); 
	}
	
	@Override
    public Response<Object> preDelete(String token, Object entity) { 
		security.verifyNodeToken(token);
		return getLifecycleAware(entity).preDelete(entity); 
	}
	
	@Override
    public Response<Object> deleted(String token, Object entity) { 
		security.verifyNodeToken(token);
		return getLifecycleAware(entity).deleted(entity); 
	}
	 
	private LifecycleAware<Object, Object> getLifecycleAware(Object entity) {
		// The lookup uses the exact class name only, with no walk up the superclasses; a null
		// entity fails here with NullPointerException.
		LifecycleAware<Object, Object> lifecycle = lifeCycleAwareBeans.get(entity.getClass().getName());
		if (lifecycle == null) {
			// A class with no registered handler falls back to
			// LifecycleAwareBase.dummyLifecycleAware, so hooks for unknown entity types still
			// return the dummy handler's response.
			lifecycle = LifecycleAwareBase.dummyLifecycleAware();
		}
		// A new ReentrancyGuardLifecycleAware wraps the handler on every call, so any state the
		// wrapper keeps lasts only for that single hook call.
		return new ReentrancyGuardLifecycleAware<Object, Object>(lifecycle);
	}

	@Override
	public Response<String> resolvePlaceholders(String token, String inputString) {
		security.verifyNodeToken(token);
		Response<String> response = new Response<String>();
		// The resolved string is returned as the bean; placeholders are resolved with this node's
		// property resolver, not the caller's.
		response.setBean(propertyResolverHelper.resolvePlaceholders(inputString));
		return response;
	}

	@Override
	public Response<Boolean> reloadLicense(String token) {
		security.verifyNodeToken(token);
		// Async messaging is reinitialised whatever the reload response holds, so a failed reload
		// still triggers it; the reload response is returned unchanged.
		Response<Boolean> response = licenseBean.reloadLicenses();
		
		clusterInfoGatherer.reinitAsyncMessaging();
		
		return response;
	}

	@Override
	public Response<List<UserAccess>> getUsersAccesses(String token) {
		security.verifyNodeToken(token);
		Response<List<UserAccess>> response = new Response<List<UserAccess>>();
		// Wraps this node's user accesses as the bean of a new response without messages.
		response.setBean(security.getUserAccesses());
		return response;
	}
	
	@Override
	public Response<Object> updateSandboxFile(String token, String sourceServerId, Long requestId, String storageCode, String path, boolean append, String baseUrl) {
		security.verifyNodeToken(token);
		try {
    		Storage storage = sandboxManager.getCachedStorageByCode(storageCode);
	        // Asks the source server for the data of the given request and writes it to path on this
	        // node.
	        return localSandboxManager.sendGetRequestForData(sourceServerId, requestId, storage, path, append, baseUrl);
    	} catch (Exception e) {
            logger.info("Pass local exception to client", e);
            // The message names the source server and request id, because the failure concerns the
            // remote data stream rather than the target path.
            throw new ClusterException("Can't establish remote data stream; sendGetRequestForData source:" + sourceServerId + ":" + requestId, e);
        }
	}

    @Override
    public Response<List<SandboxItemDifference>> synchronizeStorageIndex(String token, String storageCode,
            FileFilter filter, List<SandboxItem> items) {
        security.verifyNodeToken(token);
        try {
            Storage storage = sandboxManager.getCachedStorageByCode(storageCode);
            // Returns the differences the indexer finds between the caller's items and this node's
            // storage, limited by filter.
            return storageIndexer.synchronizeSandboxIndex(storage, filter, items);
        } catch (Exception e) {
            logger.info("Pass local exception to client", e);
            throw new ClusterException("Can't synchronize storage content; storageCode:" + storageCode, e);
        }
    }
    
    @Override
    public List<RunEvent> takeDebugEvents(String token, User user, Collection<Long> runIds) {
    	security.verifyNodeToken(token);
    	// Hands the calling user and run ids to the debug service, which returns the events it
    	// takes for those runs.
    	return ctlDebugSupport.drainEvents(user, runIds);
    }

    @Override
    public List<org.jetel.ctl.debug.Thread> getThreads(String token, User user, long runId) {
    	security.verifyNodeToken(token);
    	return ctlDebugSupport.getThreads(user, runId);
    }

    @Override
    public List<StackFrame> getStackFrames(String token, User user, long runId, long threadId) {
    	security.verifyNodeToken(token);
    	return ctlDebugSupport.getStackFrames(user, runId, threadId);
    }

    @Override
    public void resumeThread(String token, User user, long runId, Long threadId) {
    	security.verifyNodeToken(token);
    	ctlDebugSupport.resumeThread(user, runId, threadId);
    }

    @Override
    public void suspendThread(String token, User user, long runId, Long threadId) {
    	security.verifyNodeToken(token);
    	ctlDebugSupport.suspendThread(user, runId, threadId);
    }

    @Override
	public void addBreakpoints(String token, User user, Collection<Long> runIds, List<Breakpoint> breakpoints) {
		security.verifyNodeToken(token);
		// Breakpoints are added to every listed run in one call; the runs and the breakpoints are
		// passed through as given.
		ctlDebugSupport.addBreakpointsToRuns(user, runIds, breakpoints);
	}

	@Override
	public void removeBreakpoints(String token, User user, Collection<Long> runIds, List<Breakpoint> breakpoints) {
		security.verifyNodeToken(token);
		ctlDebugSupport.removeBreakpointsFromRuns(user, runIds, breakpoints);
	}
			
	@Override
	public void modifyBreakpoint(String token, User user, Collection<Long> runIds, Breakpoint breakpoint) {
		security.verifyNodeToken(token);
		// Delegated with the same user and run list as the other breakpoint calls, but a single
		// breakpoint.
		ctlDebugSupport.modifyBreakpoints(user, runIds, breakpoint);		
	}

	@Override
	public void setBreakingEnabled(String token, User user, Collection<Long> runIds, boolean enabled) {
		security.verifyNodeToken(token);
		// Turns breaking on or off for all listed runs at once.
		ctlDebugSupport.setBreakingEnabledForRuns(user, runIds, enabled);		
	}
	
    @Override
    public void stepThread(String token, User user, long runId, long threadId, DebugCommand.CommandType command) {
    	security.verifyNodeToken(token);
    	// The step kind comes from the command type and is applied to one thread of one run.
    	ctlDebugSupport.stepThread(user, runId, threadId, command);
    }
    
    @Override
    public void runToLine(String token, User user, long runId, long threadId, RunToMark runToMark) {
        security.verifyNodeToken(token);
        ctlDebugSupport.runToLine(user, runId, threadId, runToMark);
    }

    @Override
    public ListVariableResult listVariables(String token, User user, long runId, long threadId, int frameNumber, boolean includeGlobals) {
    	security.verifyNodeToken(token);
    	// frameNumber selects the stack frame, and includeGlobals adds global variables to the
    	// listing.
    	return ctlDebugSupport.listVariables(user, runId, threadId, frameNumber, includeGlobals);
    }

    @Override
    public Object evaluateExpression(String token, User user, String expression, long runId, long threadId, int frameNumber) throws Exception {
    	security.verifyNodeToken(token);
    	// The debug service takes the expression before the user, which is the reverse of this
    	// method's parameter order.
    	return ctlDebugSupport.evaluateExpression(expression, user, runId, threadId, frameNumber);
    }
    
	@Override
	public Response<List<ListenerTaskEvent>> getListenerEvents(String token, AbstractEventListener eventListener) {
		security.verifyNodeToken(token);
		Response<List<ListenerTaskEvent>> response = new Response<>();
		// Wraps the events stored for the listener as the bean of a new response without messages.
		response.setBean(serverEventStore.getListenerEvents(eventListener));
		return response;
	}
	
	@Override
	public String getRemoteEdgeDataSourceLocation(String token, long runId) {
		security.verifyNodeToken(token);
		// Running jobs are searched first and finished jobs second, so the location can still be
		// found after the run ends; both lookups are cast to TransformationJob.
		TransformationJob job = (TransformationJob) localExecutionManager.getRunningJobsUnmodifiable().get(runId);
		if (job == null) {
			job = (TransformationJob) localExecutionManager.getDoneJobsUnmodifiable().get(runId);
		}
		WorkerOperations workerOps = job.getWorkerState();
		try {
			// Only the host is taken from this node's HTTP URL; the scheme and port come from the
			// worker state.
			URL clusterNodeURL = new URL(clusterInfoGatherer.getNodeHttpUrl());
			URL remoteEdgeSourceURL;
			// A positive debug port selects https on that port, otherwise plain http on the
			// worker's API port. With an empty file part the URL holds only scheme, host and port:
			// debug port 0 and API port 9000 on host h give http, h, 9000.
			if (workerOps.getDebugPort() > 0) {
				remoteEdgeSourceURL = new URL("https", clusterNodeURL.getHost(), workerOps.getDebugPort(),"");
			} else {
				remoteEdgeSourceURL = new URL("http", clusterNodeURL.getHost(), workerOps.getApiPort(),"");
			}
			return remoteEdgeSourceURL.toString();
		} catch (MalformedURLException e) {
			// A malformed node URL is rethrown as ClusterException with the same message and the
			// original as cause.
			throw new ClusterException(e.getMessage(), e);
		}
	}
	
	@Override
	public void updateInvocationHistory(String token, List<HealthMonitorInfoWithHistory> infos) {
		security.verifyNodeToken(token);
		// The invocation history sent by the caller is added to this node's health monitor.
		healthMonitor.addInvocationHistory(infos);
	}
	
	@Override
	public WorkerLifeCycleImpl.WorkerState startWorker(String token, long workerId) throws WorkerException {
		security.verifyNodeToken(token);
		return workerManager.restartWorker(workerId);
	}
	
	@Override
	public WorkerLifeCycleImpl.WorkerState restartWorker(String token, long workerId) throws WorkerException {
		security.verifyNodeToken(token);
		return workerManager.stopWorker(workerId);
	}

	@Override
	public WorkerLifeCycleImpl.WorkerState restartWorkerNow(String token, long workerId, User user) throws WorkerException {
		security.verifyNodeToken(token);
		return workerManager.createWorker(workerId, user);
	}

	@Override
	public <T> void processCallback(String token, ClusterCallExecutor.InvocationHandle invocationHandle, Response<T> callbackResponse) {
		security.verifyNodeToken(token);
		// Hands a response sent by another node to the dispatcher, which matches it to an earlier
		// call through the invocation handle.
		asyncDispatcher.deliverResponse(invocationHandle, callbackResponse);
	}
	
	@Override
	public Response<ClusterCallExecutor.InvocationHandle> getTask(String nodeToken, NodeKey nodeKey, Long runId) {
		security.verifyNodeToken(nodeToken);
		// The deletion of the run's job log files runs later on clusterNodeAsyncExecutor; the
		// caller gets back only the handle, not the deletion result.
		return dispatchAsync(nodeKey, () -> {
			return runRecordHelper.deleteJobLogFiles(runId);
		});
	}

    private <T> Response<ClusterCallExecutor.InvocationHandle> dispatchAsync(NodeKey nodeKey, NodeTaskExecutor.ResponseTask<T> task) {
        // The handle combines this node's id with the run id and node id carried by nodeKey.
        ClusterCallExecutor.InvocationHandle invocationHandle = new ClusterCallExecutor.InvocationHandle(clusterInfoGatherer.getNodeId(), nodeKey.getRunId(), nodeKey.getNodeId());
        // The task is submitted before the response is built, so it may already be running or done
        // when the caller receives the handle.
        clusterNodeAsyncExecutor.submit(invocationHandle, task);
        // The handle is set as the response bean, so the caller can match a later processCallback
        // to this submission.
        return new Response<ClusterCallExecutor.InvocationHandle>(invocationHandle);
    }
	
}
