package com.tordarel.server.facade.api.resp;

import com.tordarel.server.cluster.synchronizer.Lock;
import com.tordarel.server.dataservice.security.SslConfigurationStatus;
import com.tordarel.server.facade.api.misc.JobInfo;
import com.tordarel.server.facade.api.misc.NodeFeedBack;
import com.tordarel.server.facade.api.misc.TimestampedObject;
import com.tordarel.server.persistent.AbstractEventListener.EventSourceType;
import com.tordarel.server.system.SystemUsageInfo;
import com.tordarel.server.worker.WorkerStatus;
import com.tordarel.server.worker.commons.facade.api.IToStringComplete;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Informations about node
 */
@SuppressFBWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
public final class NodeInfo implements TimestampedObject, IToStringComplete, Serializable, Cloneable {

	private static final long serialVersionUID = -4736211857524462558L;

    /**
     * Wrapper class for used informations. 
     *
     */
    public static class OccasionalInfo implements Serializable {
		private static final long serialVersionUID = 1L;
	    protected List<ClassLoaderCacheEntryInfo> classLoadersCacheInfo;
	    protected List<SslConfigurationStatus> serverSslConnectorsInfo;  
    }
	private boolean asyncMessagingReady = false;
	private boolean syncMessagingReady = false;

	private final String nodeId;
	private boolean suspendedNode;
	
	// if true, no job enqueued job can start as no worker shell node can start a new job
	private boolean noAvailableWorker = false;
	private boolean workerEnabled = true;
		
	private final long sourceNodeCurrentTime;
	private long destinationNodeCurrentTime;

	private long timeshift=0;
	// duration of the time-shift request
	private long timeshiftRequestDuration=0;
	
	private Map<Long, JobInfo> runningJobsMap;
	/**
	 * Derived from runningJobsMap on first call and then kept; transient, so a deserialized copy
	 * rebuilds it, but a later setRunningJobsMap does not refresh an already built list.
	 */
	private transient List<Long> runIdsList;
		
	private Map<EventSourceType, List<Long>> activeEventListenersMap = new HashMap<EventSourceType, List<Long>>();

	private Lock[] activeLocks;

	private int numOfRunningJobs;
	private int numOfEnqueuedJobs;
	private boolean jobQueueEnabled;
	private boolean coreLowOnMemory;
	private boolean workerLowOnMemory;
	private boolean queueCpuLoadDetectionWorking;
	
	private long lowerRunIdBoundary;
	private long upperRunIdBoundary;
	private boolean licenseLoaded;
	private String licenseRegistrationCode;
	private int licenseMaxClusterNodes;
	private int licenseProcessorsNumber; // licensed
	private long freeTmpSpace; // how much free space available in job tmp folder
	private long heapMemUsed;
	private long heapMemCommitted;
	private long heapMemMax;
	private long nonHeapMemUsed;
	private long nonHeapMemCommitted;
	private long directMemUsed;
	private long directMemTotal;
	private long directMemMax;
	private int cpusAvailable;
	private int threadCount;
	private int loadedClassCount;
	private String httpUrl;
	private boolean checkFailed = false;
	private boolean obsolete;
	
	private boolean suspendSuggested;

	private List<Message> messages = null;
	
	private ArrayList<NodeFeedBack> feedBack = null;
	
	private java.lang.Long nodeRunId;
	private String licenseLocation;
	private String hash;
	private String asyncMessagingInfo;
	
	// mapping of id-string to valid-to-timestamp
	private Map<String, Long> invalidSessionTokens;
		
	private OccasionalInfo occasionalInfo = new OccasionalInfo();
	
	private SystemUsageInfo systemUsage;
	
	private double systemCpuLoadAverage;

	private java.util.List<com.tordarel.server.worker.WorkerStatus> workerStatus;
	
	private String jgroupsConfigException;
	
	public NodeInfo(String nodeId, boolean asyncMessagingReady, boolean syncMessagingReady) {
		// Stamped at construction on the sending node; it also serves as getTimestamp and is never
		// changed.
		this.sourceNodeCurrentTime = System.currentTimeMillis();
		this.nodeId = nodeId;
		this.asyncMessagingReady = asyncMessagingReady;
		this.syncMessagingReady = syncMessagingReady;
	}
	
	public String getNodeId() {
		return nodeId;
	}
	
	/**
	 * A new Date on each call, so callers cannot alter the stored time.
	 */
	public Date getCurrentDateTime() {
		return new Date(sourceNodeCurrentTime);
	}
	
	public long getDestinationNodeCurrentTime() {
		return destinationNodeCurrentTime;
	}

	public void setDestinationNodeCurrentTime(long destinationNodeCurrentTime) {
		this.destinationNodeCurrentTime = destinationNodeCurrentTime;
	}
	
	public long getSourceNodeCurrentTime() {
		return sourceNodeCurrentTime;
	}
	
	public long getTimeshift() {
		return timeshift;
	}

	public void setTimeshift(long timeshift) {
		this.timeshift = timeshift;
	}

	public List<Long> getRunIdsList() {
		// Stays null while runningJobsMap is null, so callers and toString may see null here.
		if (runIdsList ==null && runningJobsMap != null) {
			runIdsList = new ArrayList<Long>(runningJobsMap.keySet());
		}
		return runIdsList;
	}
	
	public Map<Long, JobInfo> getRunningJobsMap() {
		return runningJobsMap;
	}

	public void setRunningJobsMap(Map<Long, JobInfo> runningJobs) {
		// Copies into a TreeMap, so later changes to the caller's map are not seen and run ids
		// come out in ascending order; a null argument throws NullPointerException.
		this.runningJobsMap = new TreeMap<>(runningJobs);
	}

	public long getHeapMemUsed() {
		return heapMemUsed;
	}

	public void setHeapMemUsed(long heapMemUsed) {
		this.heapMemUsed = heapMemUsed;
	}

	@Deprecated // spelling error
	public long getHeapMemCommited() {
		return getHeapMemCommitted();
	}
	public long getHeapMemCommitted() {
		return heapMemCommitted;
	}
	@Deprecated // spelling error
	public void setHeapMemCommited(long heapMemCommited) {
		setHeapMemCommitted(heapMemCommited);
	}
	public void setHeapMemCommitted(long heapMemCommitted) {
		this.heapMemCommitted = heapMemCommitted;
	}

	public long getHeapMemMax() {
		return heapMemMax;
	}

	public void setHeapMemMax(long heapMemMax) {
		this.heapMemMax = heapMemMax;
	}

	public long getNonHeapMemUsed() {
		return nonHeapMemUsed;
	}

	public void setNonHeapMemUsed(long nonHeapMemUsed) {
		this.nonHeapMemUsed = nonHeapMemUsed;
	}

	@Deprecated // spelling error
	public long getNonHeapMemCommited() {
		return getNonHeapMemCommitted();
	}
	public long getNonHeapMemCommitted() {
		return nonHeapMemCommitted;
	}
	// spelling error
	public void setNonHeapMemCommited(long nonHeapMemCommited) {
		setNonHeapMemCommitted(nonHeapMemCommited);
	}
	
	public void setNonHeapMemCommitted(long nonHeapMemCommitted) {
		this.nonHeapMemCommitted = nonHeapMemCommitted;
	}

	public long getDirectMemUsed() {
		return directMemUsed;
	}

	public void setDirectMemUsed(long directMemUsed) {
		this.directMemUsed = directMemUsed;
	}
	
	public long getDirectMemTotal() {
		return directMemTotal;
	}

	public void setDirectMemTotal(long directMemTotal) {
		this.directMemTotal = directMemTotal;
	}
			
	public long getDirectMemMax() {
		return directMemMax;
	}

	public void setDirectMemMax(long directMemMax) {
		this.directMemMax = directMemMax;
	}
	
	public boolean isDirectMemUnlimited() {
		// -2 marks unlimited direct memory
		return directMemMax == -2L;
	}

	public int getCpusAvailable() {
		return cpusAvailable;
	}

	public void setCpusAvailable(int cpusAvailable) {
		this.cpusAvailable = cpusAvailable;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public int getLoadedClassCount() {
		return loadedClassCount;
	}

	public void setLoadedClassCount(int loadedClassCount) {
		this.loadedClassCount = loadedClassCount;
	}

	@Override
	public String toString() {
		return "NodeInfo#" + nodeId + " nodeRun#" + nodeRunId + (asyncMessagingReady ? " asyncMsgReady" : " asyncMsgNotReady") 
				+ (syncMessagingReady ? " syncMsgReady" : " syncMsgNotReady") + (checkFailed ? " checkFailed " : "")  + " Messages:" + messages
				+ " Locks:" + (activeLocks != null ? Arrays.asList(activeLocks) : "") 
				+ " Jobs:" + getRunIdsList() + " srcTime:" + getCurrentDateTime();
	}

	public String toStringComplete() {
		return ToStringBuilder.reflectionToString(this);
	}
	
	public void setHttpUrl(String url) {
		this.httpUrl = url;
	}

	public String getHttpUrl() {
		return httpUrl;
	}

	public long getLowerRunIdBoundary() {
		return lowerRunIdBoundary;
	}

	public void setLowerRunIdBoundary(long lowerRunIdBoundary) {
		this.lowerRunIdBoundary = lowerRunIdBoundary;
	}

	public long getUpperRunIdBoundary() {
		return upperRunIdBoundary;
	}

	public void setUpperRunIdBoundary(long upperRunIdBoundary) {
		this.upperRunIdBoundary = upperRunIdBoundary;
	}

	public boolean isCheckFailed() {
		return checkFailed;
	}

	public void setCheckFailed(boolean checkFailed) {
		this.checkFailed = checkFailed;
	}

	public boolean isObsolete() {
		return obsolete;
	}

	public void setObsolete(boolean obsolete) {
		this.obsolete = obsolete;
	}

	/**
	 * @return true if node cannot be used for some reason
	 */
	public boolean isInvalidNode() {
		// A node counts as unusable unless both messaging channels are ready and it is neither
		// obsolete nor failed its check.
		return obsolete || checkFailed || !asyncMessagingReady || !syncMessagingReady;
	}

	/**
	 * Synchronized with getMessages so adds from several threads do not corrupt the lazily created
	 * list.
	 */
	public synchronized Message addMessage(final Message message) {
		if (messages == null) {
			messages = new ArrayList<Message>();
		}
		messages.add(message);
		return message;
	}
	
	public void addMessages(final Response<?> response) {
		for (final Message message: response.getMessages()) {
			addMessage(message);
		}
	}
	
	public synchronized List<Message> getMessages() {
		// Returns a copy, so callers can iterate while other threads add messages.
		return messages == null ? Collections.<Message> emptyList() : new ArrayList<Message>(messages);
	}
	
	/**
	 * Not synchronized, unlike addMessage; concurrent callers can lose entries.
	 */
	public void addNodeFeedBack(final NodeFeedBack feedback) {
		if (feedBack == null) {
			feedBack = new ArrayList<NodeFeedBack>();
		}
		feedBack.add(feedback);
	}
	
	public ArrayList<NodeFeedBack> getFeedBack() {
		// Returns the live list, or null if no feedback was ever added.
		return feedBack;
	}
	
	public int getLicenseMaxClusterNodes() {
		return licenseMaxClusterNodes;
	}

	public void setLicenseMaxClusterNodes(int licenseMaxClusterNodes) {
		this.licenseMaxClusterNodes = licenseMaxClusterNodes;
	}

	public int getLicenseProcessorsNumber() {
		return licenseProcessorsNumber;
	}

	public void setLicenseProcessorsNumber(int licenseAvailableProcessorsNumber) {
		this.licenseProcessorsNumber = licenseAvailableProcessorsNumber;
	}

	public String getLicenseRegistrationCode() {
		return licenseRegistrationCode;
	}

	public void setLicenseRegistrationCode(String licenseRegistrationCode) {
		this.licenseRegistrationCode = licenseRegistrationCode;
	}

	public Lock[] getActiveLocks() {
		return activeLocks;
	}

	public void setActiveLocks(Lock[] activeLocks) {
		this.activeLocks = activeLocks;
	}

	public List<Lock> getActiveLocksList() {
		// Locks on the array itself; a null activeLocks yields an empty list.
		final Lock[] locks = activeLocks;
		if (locks == null) {
			return Collections.<Lock> emptyList();
		}
		synchronized (locks) {
			// The returned list is backed by the array: set through it writes into activeLocks,
			// and add or remove throw.
			return Arrays.asList(locks);
		}
	}

	public Map<EventSourceType, List<Long>> getActiveEventListenersMap() {
		return activeEventListenersMap;
	}
	
	public List<Long> getActiveEventListenersList() {
		List<Long> result = new ArrayList<Long>();
		// A null map yields an empty list; ids appear in the map's iteration order and duplicates
		// across source types are kept.
		if (this.activeEventListenersMap != null) {
			for (List<Long> activeEventslistenerIds: this.activeEventListenersMap.values()) {
				for (Long id : activeEventslistenerIds) {
					result.add(id);
				}
			}
		}
		return result;
	}

	public void setActiveEventListenersMap(
			Map<EventSourceType, List<Long>> activeEventListenersMap) {
		this.activeEventListenersMap = activeEventListenersMap;
	}

	public boolean isAsyncMessagingReady() {
		return asyncMessagingReady;
	}
	
	public boolean isSyncMessagingReady() {
		return syncMessagingReady;
	}

	public java.lang.Long getNodeRunId() {
		return nodeRunId;
	}

	public void setNodeRunId(java.lang.Long nodeRunId) {
		this.nodeRunId = nodeRunId;
	}

	public int getNumOfRunningJobs() {
		return numOfRunningJobs;
	}

	public void setNumOfRunningJobs(int numOfRunningJobs) {
		this.numOfRunningJobs = numOfRunningJobs;
	}

	public int getNumOfEnqueuedJobs() {
		return numOfEnqueuedJobs;
	}
	
	public boolean isWorkerLowOnMemory() {
		return workerLowOnMemory;
	}

	public void setWorkerLowOnMemory(boolean workerLowOnMemory) {
		this.workerLowOnMemory = workerLowOnMemory;
	}

	public boolean isCoreLowOnMemory() {
		return coreLowOnMemory;
	}

	public void setCoreLowOnMemory(boolean coreLowOnMemory) {
		this.coreLowOnMemory = coreLowOnMemory;
	}
	
	public boolean isLowOnMemory() {
		return isCoreLowOnMemory() || isWorkerLowOnMemory() ;
	}

	public void setQueueCpuLoadDetectionWorking(boolean queueCpuLoadDetectionWorking) {
		this.queueCpuLoadDetectionWorking = queueCpuLoadDetectionWorking;
	}

	public boolean isQueueCpuLoadDetectionWorking() {
		return queueCpuLoadDetectionWorking;
	}

	public void setNumOfEnqueuedJobs(int numOfEnqueuedJobs) {
		this.numOfEnqueuedJobs = numOfEnqueuedJobs;
	}
	
	public boolean isJobQueueEnabled() {
		return jobQueueEnabled;
	}

	public void setJobQueueEnabled(boolean jobQueueEnabled) {
		this.jobQueueEnabled = jobQueueEnabled;
	}

	public boolean isSuspendedNode() {
		return suspendedNode;
	}

	public void setSuspendedNode(boolean suspendedNode) {
		this.suspendedNode = suspendedNode;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * @return copy of this instance
	 */
	public NodeInfo createCopy() {
		try {
			return (NodeInfo)clone();
		} catch (final CloneNotSupportedException e) {
			// Cannot happen while the class implements Cloneable; wrapped so callers need no
			// checked exception.
			throw new RuntimeException(e);			
		}
	}
	
	public void setLicenseLocation(String licenseLocation) {
		this.licenseLocation = licenseLocation;
	}

	public String getLicenseLocation() {
		return licenseLocation;
	}

	public void setTimeshiftRequestDuration(long timeshiftRequestDuration) {
		this.timeshiftRequestDuration = timeshiftRequestDuration;
	}

	public long getTimeshiftRequestDuration() {
		return timeshiftRequestDuration;
	}

	public boolean isLicenseLoaded() {
		return licenseLoaded;
	}

	public void setLicenseLoaded(boolean licenseLoaded) {
		this.licenseLoaded = licenseLoaded;
	}


    public void setSuspendSuggested(boolean suspendSuggested) {
		this.suspendSuggested = suspendSuggested;
	}
    
    public boolean isSuspendSuggested() {
		return suspendSuggested;
	}
    
    public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public void setAsyncMessagingInfo(String asyncMessagingInfo) {
		this.asyncMessagingInfo = asyncMessagingInfo;
	}

	public String getAsyncMessagingInfo() {
		return asyncMessagingInfo;
	}
	
	public void setInvalidSessionTokens(Map<String, Long> invalidSessionTokens) {
		this.invalidSessionTokens = invalidSessionTokens;
	}

	public Map<String, Long> getInvalidSessionTokens() {
		return invalidSessionTokens;
	}

	public void setFreeTmpSpace(long freeTmpSpace) {
		this.freeTmpSpace = freeTmpSpace;
	}

	public long getFreeTmpSpace() {
		return freeTmpSpace;
	}

	@Override
	public long getTimestamp() {
		return getSourceNodeCurrentTime();
	}

    public void setClassLoadersCacheInfo(List<ClassLoaderCacheEntryInfo> classLoadersCacheInfo) {
    	// Assumes occasionalInfo is not null; after setOccasionalInfo(null) this throws, while the
    	// getters return null.
    	occasionalInfo.classLoadersCacheInfo = classLoadersCacheInfo;
	}

	public List<ClassLoaderCacheEntryInfo> getClassLoadersCacheInfo() {
		return occasionalInfo == null ? null : occasionalInfo.classLoadersCacheInfo;
	}

	public void setSslConnectorsInfo(List<SslConfigurationStatus> serverSslConnectorsInfo) {
		occasionalInfo.serverSslConnectorsInfo = serverSslConnectorsInfo;
	}

	public List<SslConfigurationStatus> getSslConnectorsInfo() {
		return occasionalInfo == null ? null : occasionalInfo.serverSslConnectorsInfo;
	}

	public OccasionalInfo getOccasionalInfo() {
		return occasionalInfo;
	}

	public void setOccasionalInfo(OccasionalInfo occasionalInfo) {
		this.occasionalInfo = occasionalInfo;
	}

	public void setSystemUsage(SystemUsageInfo systemUsage) {
		this.systemUsage = systemUsage;
	}
	
	public SystemUsageInfo getSystemUsage() {
		return systemUsage;
	}

	public double getSystemCpuLoadAverage() {
		return systemCpuLoadAverage;
	}

	public void setSystemCpuLoadAverage(double systemCpuLoadAve) {
		this.systemCpuLoadAverage = systemCpuLoadAve;
	} 
	
    public long getWorkersHeapMemUsed() {
		long heapMemUsed = 0;
		// getWorkerStatus may be null; these worker totals then throw NullPointerException rather
		// than return 0.
		for (final WorkerStatus status: getWorkerStatus()) {
			heapMemUsed += status.getUsedHeapMemory();
		}
    	return heapMemUsed;
	}

	public long getWorkersHeapMemCommitted() {
		long heapMemCommitted = 0;
		for (final WorkerStatus status: getWorkerStatus()) {
			heapMemCommitted += status.getCommittedHeapMemory();
		}
    	return heapMemCommitted;
	}

	public long getWorkersHeapMemTotal() {
		long heapMemTotal = 0;
		for (final WorkerStatus status: getWorkerStatus()) {
			heapMemTotal += status.getMaxHeapMemory();
		}
    	return heapMemTotal;
	}

	public long getWorkersNonHeapMemUsed() {
		long nonHeapMemUsed = 0;
		for (final WorkerStatus status: getWorkerStatus()) {
			nonHeapMemUsed += status.getUsedNonHeapMemory();
		}
    	return nonHeapMemUsed;
	}

	public long getWorkersNonHeapMemCommitted() {
		long nonHeapMemCommitted = 0;
		for (final WorkerStatus status: getWorkerStatus()) {
			nonHeapMemCommitted += status.getCommittedNonHeapMemory();
		}
    	return nonHeapMemCommitted;
	}

	public long getWorkersNonHeapMemTotal() {
		long nonHeapMemTotal = 0;
		for (final WorkerStatus status: getWorkerStatus()) {
			nonHeapMemTotal += status.getMaxNonHeapMemory();
		}
    	return nonHeapMemTotal;
	}
	
	public long getWorkersDirectMemUsed() {
		long used = 0;
		for (final WorkerStatus status: getWorkerStatus()) {
			used += status.getUsedDirectMemory();
		}
    	return used;
	}

	public long getWorkersDirectMemMax() {
		long total = 0;
		for (final WorkerStatus status: getWorkerStatus()) {
			total += status.getMaxDirectMemory();
		}
    	return total;
	}

	public boolean isWorkersDirectMemUnlimited() {
		// -2 marks unlimited direct memory
		return getWorkersDirectMemMax() == -2L;
	}
	
	public int getWorkersJvmLoad() {
		int jvmLoad = 0;
		for (final WorkerStatus status: getWorkerStatus()) {
			jvmLoad += status.getJvmLoad();
		}
    	return jvmLoad;
	}

	public List<WorkerStatus> getWorkerStatus() {
		return workerStatus;
	}

	public void setWorkerStatus(List<WorkerStatus> workerStatus) {
		this.workerStatus = workerStatus;
	}

	public boolean isNoAvailableWorker() {
		return noAvailableWorker;
	}

	public void setNoAvailableWorker(boolean noAvailableWorker) {
		this.noAvailableWorker = noAvailableWorker;
	}

	public boolean isWorkerEnabled() {
		return workerEnabled;
	}

	public void setWorkerEnabled(boolean workerEnabled) {
		this.workerEnabled = workerEnabled;
	}

	public String getJgroupsConfigException() {
		return jgroupsConfigException;
	}

	public void setJgroupsConfigException(String jgroupsConfigException) {
		this.jgroupsConfigException = jgroupsConfigException;
	}

}
