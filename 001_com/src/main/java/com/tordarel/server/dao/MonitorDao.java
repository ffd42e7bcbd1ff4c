package com.tordarel.server.dao;

import com.tordarel.server.persistent.Monitor;

public class MonitorDao extends AbstractDao<Monitor> {
}
