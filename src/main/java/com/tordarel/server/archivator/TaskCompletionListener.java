/*
 * Base listener with empty callbacks that routes each task result to exactly one of onTaskFailed
 * or onTaskFinished, which subclasses override.
 */
package com.tordarel.server.archivator;

import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.worker.commons.facade.api.Response;

public class TaskCompletionListener implements EventListener {

    @Override
    public void onTaskRegistered() {
    }

    @Override
    public void onTaskFinished() {
    }

    @Override
    public void onTaskFailed() {
    }

    @Override
    public void onTaskCompleted(TaskCallback callback, Response<TaskLog> response) {
        // A response that is not ok, or an ok response whose TaskLog has status ERROR, counts as
        // failed; an ok response with a null bean counts as finished.
        if (!response.isOk() || (response.getBean() != null && response.getBean().getStatus() == TaskLog.Status.ERROR)) {
            onTaskFailed();
        } else {
            onTaskFinished();
        }
    }

    @Override
    public void onEventDone() {
    }

}
