package com.tordarel.server.dao;

import com.tordarel.server.persistent.HttpInvocationRecord;

public class DataServiceJobDetailDao extends AbstractDao<HttpInvocationRecord> {
}
