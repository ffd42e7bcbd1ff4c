package com.tordarel.server.dao;

import com.tordarel.server.persistent.JobConfig;

public class GraphConfigDao extends AbstractDao<JobConfig> {
}
