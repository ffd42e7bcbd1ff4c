package com.tordarel.server.dao;

import com.tordarel.server.persistent.TaskLog;

public class TaskLogDao extends AbstractDao<TaskLog> {
}
