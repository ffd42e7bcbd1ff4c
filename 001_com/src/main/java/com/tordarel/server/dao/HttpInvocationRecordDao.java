package com.tordarel.server.dao;

import com.tordarel.server.persistent.HttpInvocationRecord;

public class HttpInvocationRecordDao extends AbstractDao<HttpInvocationRecord> {
}
