package com.tordarel.server.dao;

import com.tordarel.server.persistent.TaskLogEvent;

public class TaskLogEventDao extends AbstractDao<TaskLogEvent> {
}
