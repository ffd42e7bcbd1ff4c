package com.tordarel.server.dao;

import com.tordarel.server.persistent.ScheduleDetail;

public class ScheduleDetailDao extends AbstractDao<ScheduleDetail> {
}
