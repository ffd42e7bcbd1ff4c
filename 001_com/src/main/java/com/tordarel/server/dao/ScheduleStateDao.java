package com.tordarel.server.dao;

import com.tordarel.server.persistent.ScheduleState;

public class ScheduleStateDao extends AbstractDao<ScheduleState> {
}
