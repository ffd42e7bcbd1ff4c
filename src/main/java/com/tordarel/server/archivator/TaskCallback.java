/*
 * A serializable value naming where a task's result goes: target node id, node run id, task type
 * and task log id. It also carries a callback id taken from a static counter, so each instance
 * created in one JVM gets a distinct id. equals and hashCode use the callback id, node id, node
 * run id and task type, but not taskLogId. As a result, two callbacks built from the same
 * arguments are never equal.
 */
package com.tordarel.server.archivator;

import com.tordarel.server.persistent.Task;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Defines task callback target, i.e. destination node and task log id.
 */
public class TaskCallback implements Serializable {

    private static final long serialVersionUid = 1565082488034154852L;

    /**
     * Id counter.
     */
    private static AtomicLong idCounter = new AtomicLong();

    /**
     * Id of target node.
     */
    private final String nodeId;

    /**
     * Run id of the {@link #nodeId} node.
     */
    private final long nodeRunId;

    /**
     * Part of equality and hashCode, and compared by identity because it is an enum.
     */
    private final Task.TaskType taskType;

    /**
     * Unique callback id.
     */
    private final long callbackId;

    /**
     * Id of target task log.
     */
    private final long taskLogId;

    /**
     * Create a new callback id for the given node id.
     */
    public TaskCallback(String nodeId, Task.TaskType taskType, long nodeRunId, long taskLogId) {
        this.nodeId = nodeId;
        this.taskType = taskType;
        this.nodeRunId = nodeRunId;
        // The counter starts at zero, so the first id is 1. Static fields are not serialized, so a
        // deserialized callback keeps the id that it was given where it was created.
        this.callbackId = idCounter.incrementAndGet();
        this.taskLogId = taskLogId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public Task.TaskType getTaskType() {
        return taskType;
    }

    public long getNodeRunId() {
        return nodeRunId;
    }

    public long getTaskLogId() {
        return taskLogId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by XOR-ing its high and low halves; for example, id 5
        // has a zero high half and contributes 5.
        result = prime * result + (int) (callbackId ^ (callbackId >>> 32));
        result = prime * result + ((nodeId == null) ? 0 : nodeId.hashCode());
        result = prime * result + (int) (nodeRunId ^ (nodeRunId >>> 32));
        result = prime * result + ((taskType == null) ? 0 : taskType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TaskCallback other = (TaskCallback) obj;
        if (callbackId != other.callbackId)
            return false;
        if (nodeId == null) {
            if (other.nodeId != null)
                return false;
        } else if (!nodeId.equals(other.nodeId))
            return false;
        if (nodeRunId != other.nodeRunId)
            return false;
        if (taskType != other.taskType)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // taskLogId is left out, matching equality, which also ignores it.
        return "TaskCallbackId#" + callbackId + " nodeId#" + nodeId + " taskType#" + taskType + " nodeRunId#" + nodeRunId;
    }
}
