package com.tordarel.server.dao;

import com.tordarel.server.persistent.Task;

/**
 * DAO of tasks (the actions of schedules and event listeners); tasks are mostly saved with their
 * owners, this DAO saves stand-alone ones.
 */
public class TaskDao extends AbstractDao<Task> {
}
