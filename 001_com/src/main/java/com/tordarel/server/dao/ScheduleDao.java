package com.tordarel.server.dao;

import com.tordarel.server.persistent.Schedule;

public class ScheduleDao extends AbstractDao<Schedule> {
}
