/*
 * Routes each lifecycle hook for an arbitrary target object. Without clustering it goes straight
 * to a local handler chosen by the target's class name; with clustering it fans out to a set of
 * cluster nodes in parallel. A fanned-out call builds one NodeTask per node, submits them all to
 * the injected executor, blocks on a CountDownLatch sized to the node count, then merges every
 * task's messages into one Response. A task for the local node calls the local handler in-process,
 * and any other node is reached through the cluster proxy. A failure on one node becomes an error
 * message instead of an exception. The gatherer, proxy, executor and handler map must all be set
 * before any hook is called.
 */
package com.tordarel.server.lifecycle.cluster;

import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.lifecycle.LifecycleAware;
import com.tordarel.server.lifecycle.LifecycleAwareBase;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import javax.annotation.Resource;

import org.jetel.util.string.UnicodeBlanks;

/**
 * A wrapper that delegates the calls of LifecycleAware to the local bean or to remote nodes
 *
 */
public class ClusterDelegatingLifecycleAware extends LifecycleAwareBase<Object, Object> {
    
    private ClusterProxy clusterProxy;
    private ClusterInfoGatherer clusterInfoGatherer;
    private Executor threadPool;
    /**
     * Keys are the fully qualified class names of targets, values the handlers that run those
     * targets' hooks on this node.
     */
    private Map<String, LifecycleAware<Object, Object>> localLifecycleAwareBeans;
    
    @SuppressWarnings("unchecked")
    @Override
    public Response<Object> validateAttributes(Object target) {
        // Attribute validation always runs on the local handler only, even when clustering is
        // enabled.
        return localAwareOf(target).validateAttributes(target);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public Response<Object> validate(Object target) {
        // With clustering off, the hook runs synchronously on the calling thread and no executor
        // or latch is used.
        if (!clusterInfoGatherer.isClusterEnabled()) {
            return localAwareOf(target).validate(target);
        }
        
        Collection<String> nodeIds = null;
        // A node-dependent listener can restrict validation to its own node list. A blank list
        // falls back to every eligible node from getNodeIds.
        if (target instanceof AbstractEventListener.NodeDependentEventListener) {
            String nodeIdsStr = ((AbstractEventListener.NodeDependentEventListener) target).getNodeIds();
            if (!UnicodeBlanks.isBlank(nodeIdsStr)) {
                nodeIds = Utils.getNodeIdsList(nodeIdsStr);
            } else {
                nodeIds = getNodeIds();
            }
        } else {
            nodeIds = getNodeIds();
        }
        
        // One count per node. With an empty node set the latch starts at zero, so awaitLatch
        // returns at once and an empty Response is returned.
        CountDownLatch latch = new CountDownLatch(nodeIds.size());
        List<NodeTask> tasks = new ArrayList<NodeTask>(nodeIds.size());
        for (String nodeId: nodeIds) {
            // The caller's context class loader is captured here so that NodeTask.run can install
            // it on the pool thread.
            tasks.add(new ValidateTask(nodeId, latch, target, Thread.currentThread().getContextClassLoader()));
        }
        
        executeTasks(tasks);
        
        // Blocks until every task has counted down. Because run counts down in finally, a failing
        // node still releases the caller.
        awaitLatch(latch);
        
        // Reading the tasks after the latch releases is what makes each task's response, written
        // on a pool thread, visible here: countDown happens-before the return from await.
        return collectResponses(tasks);
    }

    
    /**
     * Uses the same fan-out as validate, but always targets every eligible node and ignores any
     * node list on the target. The created, preUpdate, updated, preDelete and deleted hooks repeat
     * this pattern, each with its own task type.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Response<Object> preCreate(Object scheduleLifecycleAware) {
        if (!clusterInfoGatherer.isClusterEnabled()) {
            return localAwareOf(scheduleLifecycleAware).preCreate(scheduleLifecycleAware);
        }
        
        Collection<String> nodeIds = getNodeIds();
        CountDownLatch latch = new CountDownLatch(nodeIds.size());
        List<NodeTask> tasks = new ArrayList<NodeTask>(nodeIds.size());
        for (String nodeId: nodeIds) {
            tasks.add(new PreCreateTask(nodeId, latch, scheduleLifecycleAware, Thread.currentThread().getContextClassLoader()));
        }
        
        executeTasks(tasks);
        
        awaitLatch(latch);
        
        return collectResponses(tasks);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Response<Object> created(Object scheduleLifecycleAware) {
        if (!clusterInfoGatherer.isClusterEnabled()) {
            return localAwareOf(scheduleLifecycleAware).created(scheduleLifecycleAware);
        }
        
        Collection<String> nodeIds = getNodeIds();
        CountDownLatch latch = new CountDownLatch(nodeIds.size());
        List<NodeTask> tasks = new ArrayList<NodeTask>(nodeIds.size());
        for (String nodeId: nodeIds) {
            tasks.add(new CreateTask(nodeId, latch, scheduleLifecycleAware, Thread.currentThread().getContextClassLoader()));
        }
        
        executeTasks(tasks);
        
        awaitLatch(latch);
        
        return collectResponses(tasks);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Response<Object> preUpdate(Object scheduleLifecycleAware) {
        if (!clusterInfoGatherer.isClusterEnabled()) {
            return localAwareOf(scheduleLifecycleAware).preUpdate(scheduleLifecycleAware);
        }
        
        Collection<String> nodeIds = getNodeIds();
        CountDownLatch latch = new CountDownLatch(nodeIds.size());
        List<NodeTask> tasks = new ArrayList<ClusterDelegatingLifecycleAware.NodeTask>(nodeIds.size());
        for (String nodeId: nodeIds) {
            tasks.add(new PreUpdateTask(nodeId, latch, scheduleLifecycleAware, Thread.currentThread().getContextClassLoader()));
        }
        
        executeTasks(tasks);
        
        awaitLatch(latch);
        
        return collectResponses(tasks);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Response<Object> updated(Object scheduleLifecycleAware) {
        if (!clusterInfoGatherer.isClusterEnabled()) {
            return localAwareOf(scheduleLifecycleAware).updated(scheduleLifecycleAware);
        }
        
        Collection<String> nodeIds = getNodeIds();
        CountDownLatch latch = new CountDownLatch(nodeIds.size());
        List<NodeTask> tasks = new ArrayList<NodeTask>(nodeIds.size());
        for (String nodeId: nodeIds) {
            tasks.add(new UpdateTask(nodeId, latch, scheduleLifecycleAware, Thread.currentThread().getContextClassLoader()));
        }
        
        executeTasks(tasks);
        
        awaitLatch(latch);
        
        return collectResponses(tasks);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Response<Object> preDelete(Object scheduleLifecycleAware) {
        if (!clusterInfoGatherer.isClusterEnabled()) {
            return localAwareOf(scheduleLifecycleAware).preDelete(scheduleLifecycleAware);
        }
        
        Collection<String> nodeIds = getNodeIds();
        CountDownLatch latch = new CountDownLatch(nodeIds.size());
        List<NodeTask> tasks = new ArrayList<NodeTask>(nodeIds.size());
        for (String nodeId: nodeIds) {
            tasks.add(new PreDeleteTask(nodeId, latch, scheduleLifecycleAware, Thread.currentThread().getContextClassLoader()));
        }
        
        executeTasks(tasks);
        
        awaitLatch(latch);
        
        return collectResponses(tasks);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Response<Object> deleted(Object scheduleLifecycleAware) {
        if (!clusterInfoGatherer.isClusterEnabled()) {
            return localAwareOf(scheduleLifecycleAware).deleted(scheduleLifecycleAware);
        }
        
        Collection<String> nodeIds = getNodeIds();
        CountDownLatch latch = new CountDownLatch(nodeIds.size());
        List<NodeTask> tasks = new ArrayList<NodeTask>(nodeIds.size());
        for (String nodeId: nodeIds) {
            tasks.add(new DeleteTask(nodeId, latch, scheduleLifecycleAware, Thread.currentThread().getContextClassLoader()));
        }
        
        executeTasks(tasks);
        
        awaitLatch(latch);
        
        return collectResponses(tasks);
    }
    
    /**
     * ThreadDeath is rethrown so a stopped thread still ends. Any other Throwable becomes a single
     * error message keyed MSG_NODE_CALL_FAILED, with the node id as its parameter, so the caller
     * sees which node failed.
     */
    private Response<Object> createFailureResponse(Throwable ex, String node) {
        if (ex instanceof ThreadDeath) {
            throw (ThreadDeath) ex;
        }
        
        Response<Object> resp = new Response<Object>();
        resp.addMessage(Message.createKeyMsg(Response.MessageType.error, "MSG_NODE_CALL_FAILED", ex).addParam(node));
        return resp;
    }
    
    @SuppressWarnings("unchecked")
    private LifecycleAware<Object, Object> localAwareOf(Object target) {
        // The lookup uses the exact class name, so a subclass of a mapped type finds no entry. Any
        // unmapped class gets the shared do-nothing handler, whose hooks return empty Responses. A
        // null target throws NullPointerException here.
        LifecycleAware<Object, Object> awareDelegate = localLifecycleAwareBeans.get(target.getClass().getName());
        if (awareDelegate == null) {
            awareDelegate = LifecycleAwareBase.dummyLifecycleAware();
        }
        return awareDelegate;
    }

    private void awaitLatch(CountDownLatch latch) {
        try {
            // An interrupt while waiting is rethrown unchecked. Tasks already submitted keep
            // running, and their responses are never collected.
            latch.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean isLocalNode(String nodeId) {
        // A null node id, or clustering being off, counts as local, so such a task calls the local
        // handler.
        if (nodeId == null || !clusterInfoGatherer.isClusterEnabled()) return true;
        return nodeId.equals(clusterInfoGatherer.getNodeId());
    }
    
    private void executeTasks(List<NodeTask> tasks) {
        for(NodeTask task : tasks) {
            // Tasks are only submitted here. Completion is observed through their shared latch,
            // not through the executor.
            threadPool.execute(task);
        }
    }
    
    private Response<Object> collectResponses(List<NodeTask> tasks) {
        // Messages are merged in task order, which follows the node collection's iteration order.
        // With the HashSet from getNodeIds that order is unspecified.
        Response<Object> resp = new Response<Object>();
        for (NodeTask task: tasks) {
            // A task's response is null only if its handler or proxy returned null, or if run
            // ended by rethrowing ThreadDeath. Such nodes add nothing.
            if (task.getResponse() != null) {
                resp.addMessages(task.getResponse());
            }
        }

        return resp;
    }
    
    /**
     * Runs one hook against one node and keeps the outcome for collectResponses. Every task of one
     * hook call shares the same latch and target.
     */
    abstract class NodeTask implements Runnable {
        private final String nodeId;
        private final CountDownLatch latch;
        private final Object lLifecycleAware;
        private Response<Object> response;
        private ClassLoader loader;

        public NodeTask(String nodeId, CountDownLatch latch, Object lLifecycleAware, ClassLoader loader) {
            super();
            this.nodeId = nodeId;
            this.latch = latch;
            this.lLifecycleAware = lLifecycleAware;
            this.loader = loader;
        }


        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            Thread thread = Thread.currentThread();
            // The pool thread's own loader is saved and put back afterwards, so the caller's
            // loader does not carry over into later work on that pooled thread.
            ClassLoader oldLoader = thread.getContextClassLoader();
            try {
                if (loader != null) {
                    thread.setContextClassLoader(loader);
                }
                response = invokeNode(nodeId, lLifecycleAware);
            } catch (Throwable ex) {
                // Catching Throwable turns any failure into a message for this node, so the other
                // nodes' results are still collected.
                response = createFailureResponse(ex, nodeId);
            } finally {
                thread.setContextClassLoader(oldLoader);
                // Counting down in finally guarantees exactly one count per task, whatever
                // invokeNode did.
                latch.countDown();
            }
        }


        @SuppressWarnings("unchecked")
        protected abstract Response<Object> invokeNode(String nodeId, Object target) throws Throwable;

        public Response<Object> getResponse() {
            return response;
        }
    }
    
    class PreCreateTask extends NodeTask {
        
        public PreCreateTask(String nodeId, CountDownLatch latch, Object lLifecycleAware, ClassLoader loader) {
            super(nodeId, latch, lLifecycleAware, loader);
        }

        @Override
        protected Response<Object> invokeNode(String nodeId, Object target) {
            // The local node is served in-process through localAwareOf, not through the proxy.
            if (isLocalNode(nodeId)) {
                @SuppressWarnings("unchecked")
                LifecycleAware<Object, Object> awareDelegate = localAwareOf(target);
                return awareDelegate.preCreate(target);
            } else {
                return clusterProxy.preCreate(nodeId, target);
            }
        }
    }
    
    class CreateTask extends NodeTask {
        
        public CreateTask(String nodeId, CountDownLatch latch, Object lLifecycleAware, ClassLoader loader) {
            super(nodeId, latch, lLifecycleAware, loader);
        }

        @Override
        protected Response<Object> invokeNode(String nodeId, Object target) throws Throwable {
            if (isLocalNode(nodeId)) {
                LifecycleAware<Object, Object> awareDelegate = localAwareOf(target);
                return awareDelegate.created(target);
            } else {
                return clusterProxy.created(nodeId, target);
            }
        }
    }    
    

    class ValidateTask extends NodeTask {
        
        public ValidateTask(String nodeId, CountDownLatch latch, Object lLifecycleAware, ClassLoader loader) {
            super(nodeId, latch, lLifecycleAware, loader);
        }

        @Override
        protected Response<Object> invokeNode(String nodeId, Object target) {
            if (isLocalNode(nodeId)) {
                LifecycleAware<Object, Object> awareDelegate = localAwareOf(target);
                return awareDelegate.validate(target);
            } else {
                return clusterProxy.validate(nodeId, target);
            }
        }
    }
    
    
    class PreUpdateTask extends NodeTask {
        
        public PreUpdateTask(String nodeId, CountDownLatch latch, Object lLifecycleAware, ClassLoader loader) {
            super(nodeId, latch, lLifecycleAware, loader);
        }

        @Override
        protected Response<Object> invokeNode(String nodeId, Object target) throws Throwable {
            if (isLocalNode(nodeId)) {
                LifecycleAware<Object, Object> awareDelegate = localAwareOf(target);
                return awareDelegate.preUpdate(target);
            } else {
                return clusterProxy.preUpdate(nodeId, target);
            }
        }
    }
    
    
    class UpdateTask extends NodeTask {
        
        public UpdateTask(String nodeId, CountDownLatch latch, Object lLifecycleAware, ClassLoader loader) {
            super(nodeId, latch, lLifecycleAware, loader);
        }

        @Override
        protected Response<Object> invokeNode(String nodeId, Object target) throws Throwable {
            if (isLocalNode(nodeId)) {
                LifecycleAware<Object, Object> awareDelegate = localAwareOf(target);
                return awareDelegate.updated(target);
            } else {
                return clusterProxy.updated(nodeId, target);
            }
        }
    }
    
    
    class PreDeleteTask extends NodeTask {
        
        public PreDeleteTask(String nodeId, CountDownLatch latch, Object lLifecycleAware, ClassLoader loader) {
            super(nodeId, latch, lLifecycleAware, loader);
        }

        @Override
        protected Response<Object> invokeNode(String nodeId, Object target) throws Throwable {
            if (isLocalNode(nodeId)) {
                LifecycleAware<Object, Object> awareDelegate = localAwareOf(target);
                return awareDelegate.preDelete(target);
            } else {
                return clusterProxy.preDelete(nodeId, target);
            }
        }
    }
    
    
    class DeleteTask extends NodeTask {
        
        public DeleteTask(String nodeId, CountDownLatch latch, Object lLifecycleAware, ClassLoader loader) {
            super(nodeId, latch, lLifecycleAware, loader);
        }

        @Override
        protected Response<Object> invokeNode(String nodeId, Object target) throws Throwable {
            if (isLocalNode(nodeId)) {
                LifecycleAware<Object, Object> awareDelegate = localAwareOf(target);
                return awareDelegate.deleted(target);
            } else {
                return clusterProxy.deleted(nodeId, target);
            }
        }
    }
    
    private Collection<String> getNodeIds() {
        // A HashSet drops duplicate node ids, so no node receives the hook twice.
        Collection<String> nodeIds = new HashSet<String>();
        for (NodeInfo nodeInfo: clusterInfoGatherer.getNodesInfoList()) {
            // While this node is still starting, remote nodes not yet ready for synchronous
            // messaging are skipped, but the local node is always kept. Example: a starting node
            // with A local, B ready and C not ready yields {A, B}. Once the node is no longer
            // starting, all three are included.
            if (clusterInfoGatherer.isStartingNode() && !isLocalNode(nodeInfo.getNodeId()) && !nodeInfo.isSyncMessagingReady()) {
                continue;
            }
            nodeIds.add(nodeInfo.getNodeId());
        }
        return nodeIds;
    }

    @Resource
    public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
        this.clusterInfoGatherer = clusterInfoGatherer;
    }

    @Resource
    public void setClusterProxy(ClusterProxy clusterProxy) {
        this.clusterProxy = clusterProxy;
    }

    public void setLocalLifecycleAwareBeans(Map localLifecycleAwareBeans) {
        this.localLifecycleAwareBeans = localLifecycleAwareBeans;
    }    
    
    @Resource
    public void setThreadPool(Executor threadPool) {
        this.threadPool = threadPool;
    }

}
