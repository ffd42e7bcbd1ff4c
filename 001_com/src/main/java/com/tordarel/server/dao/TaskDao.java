package com.tordarel.server.dao;

import com.tordarel.server.persistent.Task;

public class TaskDao extends AbstractDao<Task> {
}
