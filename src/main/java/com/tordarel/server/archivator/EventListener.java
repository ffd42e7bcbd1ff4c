package com.tordarel.server.archivator;

import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.worker.commons.facade.api.Response;

/**
 * Callback handlers notified when task is registered/finished/failed
 */
public interface EventListener {

    void onTaskRegistered();

    /**
     * The TaskCompletionListener base calls this or onTaskFailed from onTaskCompleted, depending
     * on the result.
     */
    void onTaskFinished();

    void onTaskFailed();

    /**
     * Called with the result of the task identified by the callback.
     */
    void onTaskCompleted(TaskCallback callback, Response<TaskLog> response);

    /**
     * Called when event processing has been finished.
     */
    void onEventDone();

}
