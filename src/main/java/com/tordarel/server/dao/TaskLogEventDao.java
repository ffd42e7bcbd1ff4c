package com.tordarel.server.dao;

import com.tordarel.server.persistent.TaskLogEvent;

/**
 * DAO of the events aggregated into task logs.
 */
public class TaskLogEventDao extends AbstractDao<TaskLogEvent> {
}
