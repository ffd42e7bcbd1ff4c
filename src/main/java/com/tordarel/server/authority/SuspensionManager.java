/*
 * Suspends and resumes either one sandbox or one or more cluster nodes, and rejects job execution
 * while the relevant target is suspended. Sandbox requests flip the persisted suspended flag under
 * sandboxLock, invalidate the local sandbox cache and start a cluster event; on receiving such
 * events, this listener invalidates its own cache. Node requests send each target id either to
 * doSuspendThisNode/doResumeThisNode for the local node or to clusterProxy for others. Locally,
 * suspension sets the in-memory flag, suspends event listeners and the scheduler, releases
 * synchronizer locks and moves the node status to SUSPENDED; resume reverses these steps and moves
 * the status to READY. The checkExecution methods read the node flag and the sandbox flag to
 * refuse work.
 */
package com.tordarel.server.authority;

import com.tordarel.server.Msg;
import com.tordarel.server.cluster.ClusterEventCreator;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.cluster.NodeStatusManager;
import com.tordarel.server.cluster.event.SuspendClusterEvent;
import com.tordarel.server.cluster.event.SuspendNotifyClusterEvent;
import com.tordarel.server.cluster.synchronizer.Lock;
import com.tordarel.server.cluster.synchronizer.Synchronizer;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.events.EventListenerManager;
import com.tordarel.server.events.NotificationFilter;
import com.tordarel.server.events.ServerEventListener;
import com.tordarel.server.facade.api.commands.JobFilter;
import com.tordarel.server.facade.api.commands.SuspendCommand;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.facade.api.exceptions.SuspendedResourceException;
import com.tordarel.server.facade.api.exceptions.SuspendedSandboxException;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.job.JobKiller;
import com.tordarel.server.library.Library;
import com.tordarel.server.library.LibraryManager;
import com.tordarel.server.persistent.NodeStatus;
import com.tordarel.server.persistent.NodeStatus.Status;
import com.tordarel.server.persistent.NodeStatus.StatusReason;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.persistent.User;
import com.tordarel.server.sandbox.SandboxManager;
import com.tordarel.server.scheduling.ScheduleManager;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.settings.NodeSettingsManager;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import com.tordarel.server.worker.commons.facade.api.Response.ResponseType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Resource;

import org.quartz.SchedulerException;

/**
 * Server event listener that also holds the local node's suspension state; all node state changes
 * happen inside nodeLock, while sandbox state lives on the cached Sandbox objects.
 */
public class SuspensionManager implements ServerEventListener {

	public static final String BEAN_NAME = "suspensionManager";
	
	private static final String SANDBOX_SUSPENDED_KEY = "MSG_SANDBOX_SUSPENDED";
	private static final String GRAPHS_ABORTED_KEY = "MSG_GRAPHS_ABORTED";
	private static final String SANDBOX_RESUMED_KEY = "MSG_SANDBOX_RESUMED";
	private static final String NO_GRAPHS_ABORTED_KEY = "MSG_NO_GRAPHS_ABORTED";
	private static final String NODE_SUSPENDED_KEY = "MSG_NODE_SUSPENDED";
	private static final String NODE_RESUMED_KEY = "MSG_NODE_RESUMED";
	private static final String CANNOT_RESUME_SCHEDULER_KEY = "MSG_CANNOT_RESUME_SCHEDULER";
	private static final String CANNOT_SUSPEND_SCHEDULER_KEY = "MSG_CANNOT_SUSPEND_SCHEDULER";
	private static final String RELEASED_LOCKS_KEY = "MSG_RELEASED_LOCKS";
	private static final String SANDBOX_ALREADY_SUSPENDED_KEY = "MSG_SANDBOX_IS_ALREADY_SUSPENDED";
	public static final String NODE_ALREADY_SUSPENDED_KEY = "MSG_NODE_IS_ALREADY_SUSPENDED";
	public static final String SANDBOX_NOT_SUSPENDED_KEY = "MSG_SANDBOX_IS_NOT_SUSPENDED";
	public static final String NODE_NOT_SUSPENDED_KEY = "MSG_NODE_IS_NOT_SUSPENDED";
	private static final String SERVER_SUSPENDED_KEY = "MSG_SERVER_SUSPENDED";
	private static final String SERVER_RESUMED_KEY = "MSG_SERVER_RESUMED";
	private static final String NO_NODE_TO_SUSPEND_KEY = "MSG_NO_NODE_TO_SUSPEND";
	private static final String NO_NODE_TO_RESUME_KEY = "MSG_NO_NODE_TO_RESUME";
	private static final String NODE_NOT_RESUMED_KEY = "MSG_NODE_NOT_RESUMED";
	
	private LibraryManager libraryManager;
	private SandboxManager localSandboxManager;
	private ClusterEventCreator clusterEventCreator;
	private ClusterInfoGatherer clusterInfoGatherer;
	private NodeStatusManager nodeStatusManager;
	private ClusterProxy clusterProxy;
	private EventListenerManager eventListenerManager;
	private JobKiller jobKiller;
	private PersistenceService persistenceService;
	private SecurityService security;
	private ScheduleManager scheduleManager;
	private Synchronizer synchronizer;
	private NodeSettingsManager settingsNodeManager;
	
    /**
     * Local suspension flag, set by both suspend paths and cleared by resume or by a failed status
     * change in applyNodeSuspension; isSuspendedNode and checkExecution read it without taking
     * nodeLock.
     */
    private boolean suspendedNode;
    /**
     * Reason from the last SuspendCommand; it stays null after doSuspendThisStartingNode.
     */
    private StatusReason suspensionReason;
    private Date suspensionTime;
    /**
     * Serializes the three node methods, so the flag, reason, time and node status change
     * together.
     */
    private Object nodeLock = new Object();
	/**
	 * Serializes the sandbox lookup, check and update in suspend/resume with the cache
	 * invalidation in notifyListener, so a cache reset cannot fall between the isSuspended check
	 * and the update.
	 */
	private final Object sandboxLock = new Object();
    
    @Resource(name="persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}
    
    @Resource
	public void setClusterEventCreator(ClusterEventCreator clusterEventCreator) {
		this.clusterEventCreator = clusterEventCreator;
	}
    
    @Resource
    public void setEventListenerManager(EventListenerManager eventListenerManager) {
		this.eventListenerManager = eventListenerManager;
	}
    
    @Resource
    public void setJobKiller(JobKiller jobKiller) {
		this.jobKiller = jobKiller;
	}
    
    @Resource
    public void setSecurity(SecurityService security) {
		this.security = security;
	}
    
    @Resource
    public void setSynchronizer(Synchronizer synchronizer) {
		this.synchronizer = synchronizer;
	}
    
    @Resource
    public void setNodeStatusManager(NodeStatusManager nodeStatusManager) {
		this.nodeStatusManager = nodeStatusManager;
	}
    
    @Resource
    public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
		// Registers this manager back with the gatherer as soon as it is injected, giving the two
		// beans a two-way link.
		clusterInfoGatherer.setSuspensionManager(this);
	}
    
    @Resource
    public void setClusterProxy(ClusterProxy clusterProxy) {
		this.clusterProxy = clusterProxy;
	}
    
    @Resource
    public void setScheduleManager(ScheduleManager scheduleManager) {
		this.scheduleManager = scheduleManager;
	}
    
    @Resource
    public void setLibraryManager(LibraryManager libraryManager) {
		this.libraryManager = libraryManager;
	}

    @Resource
    public void setLocalSandboxManager(SandboxManager localSandboxManager) {
		this.localSandboxManager = localSandboxManager;
	}
    
    @Resource
    public void setSettingsNodeManager(NodeSettingsManager settingsNodeManager) {
		this.settingsNodeManager = settingsNodeManager;
	}
    
    @SuppressFBWarnings("BC_UNCONFIRMED_CAST")
    public Response<Object> suspend(User user, SuspendCommand cmd) {
    	Response<Object> response = new Response<Object>();
    	String sandboxCode = cmd.getSandboxCode();
    	if (sandboxCode!=null) { 
    		// sandbox to suspend
    		synchronized (sandboxLock) {
    			Sandbox sandbox = localSandboxManager.getCachedSandboxByCode(sandboxCode);
        		if (sandbox == null) {
        			throw new SandboxNotFoundException(sandboxCode,"Sandbox \"" + sandboxCode + "\" not found", null);
                }
                // The permission check throws before any state changes, so a refused user leaves
                // the sandbox untouched.
                security.checkSandboxPermission(SandboxPermission.PermissionType.execute, user, sandbox);
        		// An already suspended sandbox only produces a warning, which is not an error, so
        		// an at-once request still kills its jobs below.
        		if (!sandbox.isSuspended()) {
        			response.setBean(updateSandboxSuspended(true, sandbox));
        			// The event starts only after updateSandboxSuspended has saved the flag and
        			// reset the local cache.
        			clusterEventCreator.startEventSuspend(cmd);
                	response.addMessage(Message.createTextMsg(MessageType.info, Msg.getMsg(SANDBOX_SUSPENDED_KEY,
                          sandboxCode)));
        		} else
                	response.addMessage(Message.createTextMsg(MessageType.warn, Msg.getMsg(
                			SANDBOX_ALREADY_SUSPENDED_KEY, sandboxCode)));
    		}
    	} else if (cmd.getClusterNodeId() != null || cmd.isAllNodes()) { 
    		// node(s) to suspend
    		List<String> nodeIds = new ArrayList<String>();
    		if (cmd.getClusterNodeId() != null)
    			nodeIds.add(cmd.getClusterNodeId());
    		if (cmd.isAllNodes()) {
    			// With allNodes, nodes that already report suspension are skipped; if every node
    			// is suspended, the list stays empty and the warning at the end is added.
    			for (NodeInfo i : clusterInfoGatherer.getNodesInfoList()) {
    				if (!i.isSuspendedNode())
    					nodeIds.add(i.getNodeId());
    			}
    		}
    		
    		for (String clusterNodeId : nodeIds) {
    			// The local node is handled directly; any other id is forwarded through the
    			// cluster proxy.
    			if (clusterNodeId.equals(clusterInfoGatherer.getNodeId())) {
    				response.addMessages(doSuspendThisNode(cmd));
    			} else {
    				response.addMessages(clusterProxy.suspend(clusterNodeId, cmd));
    			}
    			
    			// The type is read from the whole accumulated response, so this node's success
    			// message is added only while that response is still ok.
    			if (response.getType() == ResponseType.ok) {
    				if (clusterInfoGatherer.isClusterEnabled())
    	                response.addMessage(Message.createKeyMsg(MessageType.info, NODE_SUSPENDED_KEY).addParam(clusterNodeId));
    	            else
    	            	response.addMessage(Message.createKeyMsg(MessageType.info, SERVER_SUSPENDED_KEY));
    			}
    		}
    		
    		if (nodeIds.isEmpty()) {
    			response.addMessage(Message.createKeyMsg(MessageType.warn, NO_NODE_TO_SUSPEND_KEY));
    		}
    	} else {
    		response.addMessage(Message.createTextMsg(MessageType.error, "Incomplete SuspendCommand " + cmd));
    	}
    	
    	// The kill scope follows the target: the sandbox's jobs, the named node's jobs, or all
    	// jobs when only allNodes was set; with both a node id and allNodes, only the named node's
    	// jobs are killed.
    	if (ResponseType.error != response.getType() && cmd.isAtOnce()) {
    		Response<?> manageJobsResponse = null;
    		if (sandboxCode!=null) { 		
    			JobFilter filter = new JobFilter();
    			filter.setSandboxCode(sandboxCode);
    			manageJobsResponse = jobKiller.killJobs(user, filter, false);
    		} else if (cmd.getClusterNodeId() != null) {
    			manageJobsResponse = jobKiller.killJobsOnNode(user, cmd.getClusterNodeId(), false);
    		} else {
    			manageJobsResponse = jobKiller.killJobs(user, false);
    		}
    		
  		  	// The bean is cast to a list of aborted jobs; a null or empty list yields the "no
  		  	// graphs aborted" message instead.
  		  	if (manageJobsResponse.getBean() != null && ((List<?>) manageJobsResponse.getBean()).size() > 0) {
  		  		Message msg = Message.createKeyMsg(MessageType.info, GRAPHS_ABORTED_KEY);
  		  		msg.addParam((Serializable) manageJobsResponse.getBean());
  		  		response.addMessage(msg);
  		  	} else {
  		  		response.addMessage(Message.createKeyMsg(MessageType.info, NO_GRAPHS_ABORTED_KEY));
  		  	}
    	}
    	return response;
    }

    /**
     * Lighter suspension: it only sets the flag and time and changes the status, leaving
     * listeners, locks, scheduler and cluster events alone; the reason stays null, and a failed
     * status change clears the flag again.
     */
    public Response<NodeStatus> doSuspendThisStartingNode() {
    	Response<NodeStatus> response = new Response<NodeStatus>();
    	synchronized (nodeLock) {
        	suspendedNode=true;
        	suspensionTime=new Date();
        	applyNodeSuspension(response, null);
    	}
		return response;
	}
    
    public Response<NodeStatus> doSuspendThisNode(SuspendCommand cmd) {
    	Response<NodeStatus> response = new Response<NodeStatus>();
    	NodeStatus lastNodeStatus = null;
    	synchronized (nodeLock) {
    		// Works on a copy of the last status; the node counts as already suspended only when
    		// the local flag is set and the status is SUSPENDED, so a flagged node in any other
    		// status goes through suspension again.
    		lastNodeStatus = clusterInfoGatherer.getLastNodeStatus().createCopy();
			if (suspendedNode && lastNodeStatus.getStatus() == Status.SUSPENDED) {
	            response.addMessage(Message.createKeyMsg(MessageType.error, NODE_ALREADY_SUSPENDED_KEY).addParam(clusterInfoGatherer.getNodeId()));
	               return response;
            }
			// The flag is set before listeners and the scheduler are suspended, so checkExecution
			// starts rejecting requests from this point.
			suspendedNode=true;
			suspensionReason = cmd.getReason(); 
        	suspensionTime=new Date();
        	response.addMessages(eventListenerManager.suspend());
            
            // Releases every synchronizer lock this node holds; the info message reports how many
            // locks were released and which ones.
            Set<Lock> sandboxesWithReleasedLocks = synchronizer.releaseLocksOwnedThisNode();
            if( sandboxesWithReleasedLocks.size() > 0) {
            	response.addMessage(Message.createTextMsg(MessageType.info, Msg.getMsg(RELEASED_LOCKS_KEY, sandboxesWithReleasedLocks.size(), sandboxesWithReleasedLocks)));
            }

            // A scheduler failure is only recorded as an error message; the status change and
            // settings update still run.
            try {
            	response.addMessages(scheduleManager.suspend());
            } catch (SchedulerException e) {
            	response.addMessage(Message.createKeyMsg(MessageType.error, CANNOT_SUSPEND_SCHEDULER_KEY, e));
            }

            // The cluster event starts only when the status change succeeded; otherwise
            // applyNodeSuspension has already cleared the flag, reason and time.
            if (applyNodeSuspension(response, cmd.getReason())) {
    			clusterEventCreator.startEventSuspend(cmd);
    		}
            
            // Only manual commands also record the suspension through the node settings manager.
            if (cmd.isManual()) {
    			response.addMessages(settingsNodeManager.setNodeSuspended(true));
            }
            return response;
    	}
        
	}

	/**
	 * Mirrors suspend without the at-once step; with allNodes, only nodes that report suspension
	 * are targeted.
	 */
	public Response<Object> resume(User user, SuspendCommand cmd) { 
    	Response<Object> response = new Response<Object>();
    	String sandboxCode = cmd.getSandboxCode();
    	if (sandboxCode!=null) { // sandbox to resume
    		synchronized (sandboxLock) {
    			Sandbox sandbox = localSandboxManager.getCachedSandboxByCode(sandboxCode);
        		if (sandbox == null) {
        			throw new SandboxNotFoundException(sandboxCode,"Sandbox \"" + sandboxCode + "\" not found", null);
                }
                security.checkSandboxPermission(SandboxPermission.PermissionType.execute, user, sandbox);
        		if (sandbox.isSuspended()) {
        			response.setBean(updateSandboxSuspended(false, sandbox));
        			clusterEventCreator.startEventResume(cmd);
                	response.addMessage(Message.createKeyMsg(MessageType.info, SANDBOX_RESUMED_KEY).addParam(sandboxCode));
        		} else
                	response.addMessage(Message.createKeyMsg(MessageType.warn, SANDBOX_NOT_SUSPENDED_KEY).addParam(sandboxCode));
    		}
    	} else if (cmd.getClusterNodeId() != null || cmd.isAllNodes()) { 
    		// node(s) to resume
    		List<String> nodeIds = new ArrayList<String>();
    		if (cmd.getClusterNodeId() != null)
    			nodeIds.add(cmd.getClusterNodeId());
    		if (cmd.isAllNodes()) {
    			for (NodeInfo i : clusterInfoGatherer.getNodesInfoList()) {
    				if (i.isSuspendedNode())
    					nodeIds.add(i.getNodeId());
    			}
    		}
    		for (String clusterNodeId : nodeIds) {
    			if (clusterNodeId.equals(clusterInfoGatherer.getNodeId())) {
    				response.addMessages(doResumeThisNode(cmd));
    			} else {
    				response.addMessages(clusterProxy.resume(clusterNodeId, cmd));
    			}
    			
    			// Unlike suspend, warnings do not block the success message; only an error does.
    			if (ResponseType.error != response.getType()) {
    				if (clusterInfoGatherer.isClusterEnabled())
    	                response.addMessage(Message.createKeyMsg(MessageType.info, NODE_RESUMED_KEY).addParam(clusterNodeId));
    	            else
    	            	response.addMessage(Message.createKeyMsg(MessageType.info, SERVER_RESUMED_KEY));
    			}
    		}
    		
    		if (nodeIds.isEmpty()) {
    			response.addMessage(Message.createKeyMsg(MessageType.warn, NO_NODE_TO_RESUME_KEY));
    		}
    	} else {
    		response.addMessage(Message.createTextMsg(MessageType.error, "Incomplete SuspendCommand " + cmd));
    	}
    	return response;
    }
    
    public Response<NodeStatus> doResumeThisNode(SuspendCommand cmd) { 
    	Response<NodeStatus> response = new Response<NodeStatus>();
    	NodeStatus lastNodeStatus = null;
    	synchronized (nodeLock) {
    		lastNodeStatus = clusterInfoGatherer.getLastNodeStatus().createCopy();
			// Resumes when either the local flag is set or the status is SUSPENDED or
			// FORCED_SUSPEND, so a node suspended only through its status can also be resumed.
			if (suspendedNode || lastNodeStatus.getStatus() == Status.SUSPENDED || lastNodeStatus.getStatus() == Status.FORCED_SUSPEND) {
				suspendedNode=false;
				suspensionReason = null; 
				suspensionTime=null;
				
	        	// Asynchronous messaging is reinitialized before listeners resume; the flag,
	        	// reason and time are already cleared at this point.
	        	response.addMessages(clusterInfoGatherer.reinitAsyncMessaging());
	        	response.addMessages(eventListenerManager.resume());
	        	
	        	try {
					// As with suspension, a scheduler failure becomes an error message and resume
					// continues.
					scheduleManager.resume();
				} catch (SchedulerException e) {
					response.addMessage(Message.createKeyMsg(MessageType.error, CANNOT_RESUME_SCHEDULER_KEY, e));
				}
	        	
	    		Response<NodeStatus> responseNodeIsReady = nodeStatusManager.changeStatusReady(cmd.getReason(), cmd.isManual());
	    		response.addMessages(responseNodeIsReady);
	    		response.setBean(responseNodeIsReady.getBean());
	    		
	            // A null bean counts as success. A status other than READY restores the flag to
	            // true but leaves the reason and time null, and no resume event is started.
	            if (responseNodeIsReady.getBean() != null && !Status.READY.equals(responseNodeIsReady.getBean().getStatus())) {
					response.addMessage(Message.createKeyMsg(MessageType.error, NODE_NOT_RESUMED_KEY).addParam(clusterInfoGatherer.getNodeId()));
					suspendedNode=true;
				} else {
					clusterEventCreator.startEventResume(cmd);
				}
	            
	            // Only manual resumes clear the suspended setting through the node settings
	            // manager.
	            if (cmd.isManual()) {
	    			response.addMessages(settingsNodeManager.setNodeSuspended(false));
	            }
                return response;
			} else {
	            response.addMessage(Message.createKeyMsg(MessageType.error, NODE_NOT_SUSPENDED_KEY).addParam(clusterInfoGatherer.getNodeId()));
                return response;
			}
    	}

    }
	
	public boolean isSuspendedNode() {
        return suspendedNode;
    }

    public StatusReason getSuspensionReason() {
		return suspensionReason;
	}
    
    public Date getSuspensionTime() {
		return suspensionTime;
	}

	public void checkWriting() {
    }

    public void checkWriting(String sandboxCode) {
    }

    /**
     * Callers pass true when the request may run on a suspended node; false makes a suspended node
     * throw.
     */
    public void checkExecution(boolean canBeSuspended) {
        // execute request
        if (suspendedNode && !canBeSuspended) {
            throw new SuspendedResourceException("Node is currently suspended");
        }
    }

    /**
     * Checks run in order: node suspension, required arguments, sandbox existence, then the
     * sandbox flag. For example, on a disabled library, a job path equal to the initialization job
     * path is allowed for a user with libraries_administration, and any other user gets an
     * exception; any other path is refused with "Library is currently disabled."
     */
    public void checkExecution(boolean canBeSuspended, String sandboxCode, String jobPath, User user) {
        // execute request for particular sandbox
    	checkExecution(canBeSuspended);
		Objects.requireNonNull(sandboxCode, "Sandbox code not specified.");
		Objects.requireNonNull(jobPath, "Job file path not specified.");
		Objects.requireNonNull(user, "User not specified.");
		
		Sandbox sandbox = localSandboxManager.getCachedSandboxByCode(sandboxCode);
		if (sandbox == null) {
			throw new SandboxNotFoundException(sandboxCode,"Sandbox \"" + sandboxCode + "\" not found.");
        }
 
        boolean isJobCodePermitted = !sandbox.isSuspended();	// job allowed when sandbox is not suspended
        
        if (!isJobCodePermitted && sandbox.isLibrary()) {
    		// A library sandbox without a matching library record fails here, before any path
    		// check.
    		Optional<Library> library = libraryManager.findLibraryBySandboxId(sandbox.getId());
    		if (!library.isPresent()) {
    			throw new CloverServerException("Library \"" + sandboxCode + "\" not found.");
    		}
 
    		// initialization job is allowed when sandbox is disabled
    		// and user is libraries administrator
    		boolean isInitJobPath = Objects.equals(jobPath, library.get().getInitializationJobPath());
    		if (isInitJobPath) {
    			if (user.hasPermission(Operation.libraries_administration)) {
    				isJobCodePermitted = true;
    			} else {
    				throw new SuspendedSandboxException(sandboxCode, "Libraries administration permission is required to execute initialization job on disabled library.");
    			}
    		}
        }
		
		if (!isJobCodePermitted) {
			throw new SuspendedSandboxException(sandboxCode, sandbox.isLibrary() ? "Library is currently disabled." : "Sandbox is currently suspended.");
		}
    }

	@Override
	public NotificationFilter getNotificationFilter() {
		return null;
	}

	@Override
	public void notifyListener(IServerEvent event) {
		// Both event types are handled the same way: only sandbox commands reset the local cache,
		// and node commands are ignored here.
		if (event instanceof SuspendNotifyClusterEvent) {
			SuspendCommand command = ((SuspendNotifyClusterEvent) event).getCommand();
			if (command.getSandboxCode() != null) {
				synchronized (sandboxLock) {
					// sandbox suspend/resume
					localSandboxManager.invalidateCaches();
				}
			}
		} else if (event instanceof SuspendClusterEvent) {
			SuspendCommand command = ((SuspendClusterEvent) event).getCommand();
			if (command.getSandboxCode() != null) {
				synchronized (sandboxLock) {
					// sandbox suspend/resume
					localSandboxManager.invalidateCaches();
				}
			}
		}
	}
		
	
	/**
	 * Sets the flag on the cached instance, saves it, and resets the cache so later lookups load
	 * fresh copies; it returns the instance returned by the persistence service.
	 */
	private Sandbox updateSandboxSuspended(boolean suspended, Sandbox sandbox) {
		sandbox.setSuspended(suspended);
		Sandbox sb = persistenceService.updateSandbox(sandbox);
		localSandboxManager.invalidateCaches();
		return sb;
	}

	/**
	 * Returns true when the new status is SUSPENDED or the bean is null; otherwise it adds an
	 * error, rolls back the flag, reason and time, and returns false so callers skip the cluster
	 * event.
	 */
	private boolean applyNodeSuspension(Response<NodeStatus> response, StatusReason reason) {
		Response<NodeStatus> responseNodeIsReady = nodeStatusManager.changeStatusSuspended(reason);
		response.addMessages(responseNodeIsReady);
		response.setBean(responseNodeIsReady.getBean());
		if (responseNodeIsReady.getBean() != null && !Status.SUSPENDED.equals(responseNodeIsReady.getBean().getStatus())) {
			response.addMessage(Message.createKeyMsg(MessageType.error, NODE_NOT_RESUMED_KEY).addParam(clusterInfoGatherer.getNodeId()));
			suspendedNode=false;
			suspensionReason = null;
			suspensionTime=null;
			return false;
		}
		return true;
	}

}
