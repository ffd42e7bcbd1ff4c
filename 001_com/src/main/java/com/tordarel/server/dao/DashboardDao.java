package com.tordarel.server.dao;

import com.tordarel.server.persistent.Dashboard;

public class DashboardDao extends AbstractDao<Dashboard> {
}
