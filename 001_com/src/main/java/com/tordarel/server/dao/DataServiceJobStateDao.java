package com.tordarel.server.dao;

import com.tordarel.server.persistent.DataServiceJobState;

public class DataServiceJobStateDao extends AbstractDao<DataServiceJobState> {
}
