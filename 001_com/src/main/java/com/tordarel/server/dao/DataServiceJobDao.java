package com.tordarel.server.dao;

import com.tordarel.server.persistent.DataServiceJob;

public class DataServiceJobDao extends AbstractDao<DataServiceJob> {
}
