/*
 * Grants cluster-wide exclusive locks on resources. lock() registers a lock locally, then sends it
 * in parallel to every other node's approveLock through the cluster proxy and joins the answers
 * with a barrier; any refusal releases it again. allLocks records the lock held on each resource,
 * whoever owns it, and ownLocks records this node's own locks; both, and obsoleteLocks, change
 * only while holding the allLocks monitor. Releases of own locks are broadcast as events, and
 * notifyListener applies other nodes' release events, while checkActiveLocks reconciles the tables
 * with the lock lists reported by cluster nodes.
 */
package com.tordarel.server.cluster.synchronizer;

import com.tordarel.server.cluster.ClusterEventCreator;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.cluster.event.LockClusterEvent;
import com.tordarel.server.events.NotificationFilter;
import com.tordarel.server.events.ServerEventListener;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.NodeUnavailableException;
import com.tordarel.server.facade.api.exceptions.ServerResourceLockedException;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.utils.LimitedQueue;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.core.task.TaskExecutor;

public class Synchronizer implements ServerEventListener {
    static final Logger log = Logger.getLogger(Synchronizer.class);

    /**
     * Message keys added to the approval response, each with the id of the node that refused or
     * failed.
     */
    protected static final String MSG_LOCKING_FAILED_NODE_UNAWAILABLE = "MSG_LOCKING_FAILED_NODE_UNAWAILABLE";
    protected static final String MSG_LOCKING_FAILED = "MSG_LOCKING_FAILED";

    /**
     * At most one lock per resource; its monitor also guards ownLocks and obsoleteLocks.
     */
    private Map<LockableResource, Lock> allLocks = new LinkedHashMap<LockableResource, Lock>();

    /**
     * Entries are added together with allLocks in lock() and removed with it in release().
     */
    private Map<LockableResource, Lock> ownLocks = new LinkedHashMap<LockableResource, Lock>();//owned by this cluster-node
    /**
     * Recently released locks, constructed with a limit of 1000, so checkActiveLocks does not
     * adopt them again from node reports; lookups rely on Lock.equals.
     */
    private LimitedQueue<Lock> obsoleteLocks = new LimitedQueue<Lock>(1000);
    private ClusterEventCreator clusterEventCreator;
    private ClusterInfoGatherer clusterInfoGatherer;
    private ClusterProxy clusterProxy;

    /**
     * Runs one approval request per remote node.
     */
    protected TaskExecutor threadPool;

    /*-------------------------------------------------------------------
     * Intra-node methods
     *-------------------------------------------------------------------*/
    public Response<Lock> approveLock(Lock lock) {
        // Serves another node's approval request: if this resource's current lock is owned here
        // the request is refused; if another node owns it, that owner is asked, and a stale or
        // unreachable owner's lock is dropped so the new one can take its place.
        logDebug("Lock approval request: " + lock);

        synchronized (allLocks) {
            Lock exLock = existingLock(lock.getResource());

            if (exLock != null) {
                logDebug("Lock " + lock + " can't be approved. Lock exists as " + exLock);

                // The requesting node catches this exception and reports the existing lock as the
                // reason for refusal.
                if (clusterInfoGatherer.getNodeId().equals(exLock.getOwnerNodeId())) { //lock is owned by me -> node will respect
                    throw new ServerResourceLockedException("ResourceLocked; Existing: " + exLock, exLock);
                } else {//lock isn't registered by me -> I have to ask owner for status
                    // Ask owner about status of lock
                    try {
                        logDebug("Lock " + exLock + " exists; Asking the owner for validity ...");
                        // The remote call runs while the allLocks monitor is held, so other lock
                        // operations on this node wait until it returns.
                        boolean isValid = clusterProxy.isLockValid(exLock.getOwnerNodeId(), exLock).getBean();
                        if (isValid) {//can't approve this lock
                            throw new ServerResourceLockedException("ResourceLocked; Existing: " + exLock, exLock);
                        } else {
                            logDebug("Lock " + exLock + " is invalid (says the owner)");
                        }
                    } catch (NodeUnavailableException e) {
                        //Node that owns the Lock doesn't respond -> Lock has to be released
                    }
                    // Reached when the owner called its lock invalid or could not be reached; no
                    // event is sent because this node is not the owner.
                    release(exLock);
                }
            }

            // Any earlier entry for the resource is replaced.
            allLocks.put(lock.getResource(), lock);

            logDebug("Lock " + lock + " approved by node " + clusterInfoGatherer.getNodeId());

            Response<Lock> resp = new Response<Lock>();
            // The bean equals the requested lock, which the requester reads as approval.
            resp.setBean(lock);

            return resp;
        }
    }

    /*-------------------------------------------------------------------
     * External methods
     *-------------------------------------------------------------------*/
    public Lock lock(LockableResource resource) {
        // The check and insert happen in one synchronized block, so when two local callers ask for
        // the same resource the second one sees the first one's lock and is refused.
        logDebug("Lock request " + resource);

        Lock newLock;
        synchronized (allLocks) {//check and add the lock to all locks for the duration of approval process
            Lock lock = existingLock(resource);

            if (lock != null) {
                logDebug("Lock request " + resource + " refused. Already locked as: " + lock);
                throw new ServerResourceLockedException("ResourceLocked: " + lock, lock);
            }

            //not locked yet -> create new lock
            newLock = new Lock(clusterInfoGatherer.getNodeId(), resource);
            // While approval is pending, the lock is already visible here, so an approveLock call
            // from another node for the same resource finds it as an own lock and is refused.
            allLocks.put(resource, newLock);
            ownLocks.put(resource, newLock);
        }
        	
        // Approval runs outside the monitor, so approveLock and isLockValidLocally calls from
        // other nodes can be handled while this node waits for their answers.
        try {
            logDebug("Locked locally: " + newLock);

            //Resources locked locally -> now ask the rest of nodes about lock approval
            Response<Lock> resp = sendRequestToClusterNodes(newLock);

            if (Response.ResponseType.error == resp.getType()) { //Denied -> release locally created lock & reject with reason of failure
                logDebug("Lock " + newLock + " not approved " + resp);
                // The bean holds the existing lock reported by a refusing node, or the new lock
                // itself if no refusal reported one.
                throw new ServerResourceLockedException("ResourceLocked: " + resp.getBean(), resp.getBean());
            } else {
                logDebug("Lock " + newLock + " approved; " + resp);
            }
            return newLock;
        } catch (RuntimeException e) {//approval process interrupted -> release locally created lock
            // Because newLock is owned here, release also broadcasts a release event, so nodes
            // that already approved it drop it.
            release(newLock);
            throw e;
        } catch (Throwable t) {
            release(newLock);
            throw new CloverServerException(t.getMessage(), t);
        }
    }

    /**
     * Sends the lock to every node except this one and waits until all of them have answered or
     * failed; every task writes into the same response, which is returned as the combined result.
     */
    private Response<Lock> sendRequestToClusterNodes(final Lock lockRequest) {
        final Response<Lock> response = new Response<Lock>();
        response.setBean(lockRequest);

        final List<NodeInfo> nodesInfoList = clusterInfoGatherer.getNodesInfoList();

        // one party per remote node plus the calling thread
        final int nodesCount = nodesInfoList.size();
        final ClusterProxy proxy = clusterProxy;
        // Example: three listed nodes including this one give three parties, the two tasks plus
        // the calling thread.
        final CyclicBarrier barrier = new CyclicBarrier(nodesCount);

        //Runnable implementations; These methods are used by other threads

        for (final NodeInfo node : nodesInfoList) {
            //Intra-node communication isn't done via network; local node processing is done at the beginning
            if (node.getNodeId().equals(clusterInfoGatherer.getNodeId())) continue;

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        logDebug("Lock " + lockRequest + " sending approval request to " + node.getNodeId());
                        Response<Lock> resp = proxy.approveLock(node.getNodeId(), lockRequest);
                        response.addMessages(resp);
                        if (lockRequest.equals(resp.getBean())) {//approved
                            logDebug("Lock " + lockRequest + " approval response \"YES\" from " + node.getNodeId() + " " + resp);
                        } else {//rejected
                            // If several nodes refuse, the bean ends up holding whichever refusal
                            // was recorded last.
                            response.setBean(resp.getBean());//Response.bean contains information about existing lock; used for reject message
                            logDebug("Lock " + lockRequest + " approval response \"NO\" from " + node.getNodeId() + " " + resp);
                        }
                    } catch (ServerResourceLockedException e) {//rejected
                        logDebug("Lock " + lockRequest + " approval response \"EX\"; from " + node.getNodeId());
                        response.addMessage(Message.createKeyMsg(Response.MessageType.error, MSG_LOCKING_FAILED).addParam(node.getNodeId()));
                        response.setBean(e.getExistingLock());//Response.bean contains information about existing lock; used for reject message
                    } catch (NodeUnavailableException e) {
                        log.warn("Lock " + lockRequest + " approval request error; Node unavailable " + e.getMessage());
                        if (log.isDebugEnabled()) {
                            log.debug(e.getMessage(), e);
                        }
                        // The unreachable node is dropped from cluster info, but the request still
                        // counts as failed.
                        clusterInfoGatherer.removeUnavailableNode(node.getNodeId());
                        response.addMessage(Message.createKeyMsg(Response.MessageType.error, MSG_LOCKING_FAILED_NODE_UNAWAILABLE).addParam(node.getNodeId()));
                    } catch (Throwable t) {
                        log.warn("Lock " + lockRequest + " approval request error; from " + node.getNodeId() + " " + t.getMessage());
                        if (log.isDebugEnabled()) {
                            log.debug(t.getMessage(), t);
                        }
                        response.addMessage(Message.createKeyMsg(Response.MessageType.error, MSG_LOCKING_FAILED, t).addParam(node.getNodeId()));
                    } finally {
                        try {
                            // Awaiting in finally means every task reaches the barrier whatever
                            // happened, otherwise the calling thread's await would never trip.
                            barrier.await();
                        } catch (InterruptedException e) {
                            log.error(e.getMessage(), e);
                        } catch (BrokenBarrierException e) {
                            log.error(e.getMessage(), e);
                        }
                    }
                }//END:run
            };
            threadPool.execute(r);
        }

        try {
            // The calling thread is the last party, so this returns only after every task has
            // recorded its answer.
            barrier.await();
        } catch (InterruptedException e) {
            log.error(e.getMessage(), e);
            // Restores the interrupt flag before wrapping the exception.
            Thread.currentThread().interrupt();
            throw new CloverServerException(e.getMessage(), e);
        } catch (BrokenBarrierException e) {
            log.error(e.getMessage(), e);
        }

        return response;
    }

    /**
     * Does nothing for null. An own lock is broadcast as released before the tables change, and a
     * failed broadcast is only logged. The entry is removed only when the active lock has the same
     * owner and instance number, so a late release for owner A instance 5 leaves a newer A
     * instance 7 in place.
     */
    public void release(Lock lock) {
        if (lock == null) {
            return;
        }

        if (lock.getOwnerNodeId().equals(clusterInfoGatherer.getNodeId())) {
            try {
                clusterEventCreator.startLockReleased(lock);
            } catch (Throwable t) {//if sending the event fails the lock must still be released
                log.error("Can't send LockReleased event;" + lock);
                log.error(t.getMessage(), t);
            }
        }
        LockableResource resource = lock.getResource();

        synchronized (allLocks) {
            // Recorded before the checks, so even a lock never registered here is not adopted
            // later by checkActiveLocks.
            obsoleteLocks.addFirst(lock);
            Lock fromAll = allLocks.get(lock.getResource());
            if (fromAll == null) {
                logDebug("Lock to release " + lock + ", no active lock");
                return;
            }
            if (!fromAll.getOwnerNodeId().equals(lock.getOwnerNodeId()) || fromAll.getInstanceNo() != lock.getInstanceNo()) {
                //currently active lock (in allLocks list) is different instance
                logDebug("Lock to release " + lock + " is different then active lock: " + fromAll);
                return;
            }

            Lock removedLock = allLocks.remove(resource);
            ownLocks.remove(resource);
            if (removedLock != null) {
                logDebug("Lock released: " + removedLock);
            }
        }
    }

    public Lock existingLock(LockableResource resource) {
        synchronized (allLocks) {
            return allLocks.get(resource);
        }
    }

    /*-------------------------------------------------------------------
     * Spring dependency injections
     *-------------------------------------------------------------------*/
    @Resource
    public void setClusterEventCreator(ClusterEventCreator clusterEventCreator) {
        this.clusterEventCreator = clusterEventCreator;
    }

    @Resource
    public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
        this.clusterInfoGatherer = clusterInfoGatherer;
    }

    @Resource
    public void setClusterProxy(ClusterProxy clusterProxy) {
        this.clusterProxy = clusterProxy;
    }

    @Resource
    public void setThreadPool(TaskExecutor executor) {
        this.threadPool = executor;
    }

    //////////////
    /// Listener
    //////////////
    @Override
    public NotificationFilter getNotificationFilter() {
        return null;
    }

    /**
     * Events about this node's own locks are skipped, since release already updated the tables
     * when it sent them.
     */
    @Override
    public void notifyListener(IServerEvent event) {
        // process locks events from other nodes
        if (event instanceof LockClusterEvent) {
            LockClusterEvent e = (LockClusterEvent) event;
            if (!e.getLock().getOwnerNodeId().equals(clusterInfoGatherer.getNodeId())) {
                release(e.getLock());
            }
        }
    }

    /**
     * Returns a copy, so callers can iterate without holding the monitor.
     */
    public List<Lock> getActiveLocks() {
        synchronized (allLocks) {
            return new ArrayList<Lock>(allLocks.values());
        }
    }

    public List<Lock> getOwnActiveLocks() {
        synchronized (allLocks) {
            return new ArrayList<Lock>(ownLocks.values());
        }
    }

    /**
     * Own locks are copied first and then released one at a time, because release changes ownLocks
     * and sends events. The returned set holds every lock that was released.
     */
    public Set<Lock> releaseLocksOwnedThisNode() {
        Set<Lock> all = new LinkedHashSet<Lock>();
        synchronized (allLocks) {
            all.addAll(ownLocks.values());
        }
        for (Lock lock : all) {
            release(lock);
        }
        return all;
    }

    /**
     * Two passes under the monitor. The first adopts locks that nodes report as active but that
     * are unknown here and were not recently released, once they are older than 12 seconds: a lock
     * created 5 seconds ago is skipped as possibly still in approval, and one created 15 seconds
     * ago is accepted. The second pass releases foreign locks whose owner node cannot be found.
     */
    public void checkActiveLocks() {
        synchronized (allLocks) {
            logDebug("Locks check  : " + allLocks);

            for (NodeInfo node : clusterInfoGatherer.getNodesInfoList()) {
                for (Lock nodeLock : node.getActiveLocksList()) {
                    Lock registered = allLocks.get(nodeLock.getResource());
                    if (registered == null && !obsoleteLocks.contains(nodeLock)) {
                        //stored as active @ some node but not registered here
                        if (System.currentTimeMillis() - nodeLock.getTimestamp() > 12 * 1000) {
                            log.warn("Unregistered lock " + nodeLock + " found; Accepting...");
                            allLocks.put(nodeLock.getResource(), nodeLock);
                        } else {
                            logDebug("Unregistered lock " + nodeLock + " is still young and maybe in the approval process; Ignoring it for a while");
                        }
                    }
                }
            }
            // Iterates over a copy because release removes entries from allLocks, re-entering the
            // monitor already held here.
            List<Lock> toRemove = new ArrayList<Lock>(allLocks.values());
            for (Lock lock : toRemove) {
                if (clusterInfoGatherer.getNodeId().equals(lock.getOwnerNodeId())) {
                    continue;
                }

                NodeInfo node = null;
                try {
                    node = clusterInfoGatherer.getNodeInfo(lock.getOwnerNodeId());
                } catch (NodeUnavailableException e) {
                    //no action needed
                }
                // A null result and NodeUnavailableException are both treated as a missing owner.
                if (node == null) {
                    log.warn("Registered lock " + lock + " is owned by missing node; releasing lock");
                    release(lock);
                }
            }

            logDebug("Locks checked: " + allLocks);
        }
    }

    /**
     * Answers another node's approveLock query: a lock is valid only if this node's own lock on
     * that resource equals it, including the instance number, so an older instance is reported as
     * invalid.
     */
    public Response<Boolean> isLockValidLocally(Lock lock) {
        synchronized (allLocks) {
            Lock currentOwnLock = ownLocks.get(lock.getResource());
            boolean isValid = currentOwnLock != null && currentOwnLock.equals(lock);
            logDebug("Lock " + lock + " " + (isValid ? "is" : "isn't") + " valid");

            return new Response<Boolean>(isValid);
        }
    }

    private void logDebug(String msg) {
        if (log.isDebugEnabled()) {
            log.debug(msg);
        }
    }
}
