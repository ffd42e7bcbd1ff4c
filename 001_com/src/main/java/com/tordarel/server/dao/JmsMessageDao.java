package com.tordarel.server.dao;

import com.tordarel.server.persistent.JmsMessageTemplate;

public class JmsMessageDao extends AbstractDao<JmsMessageTemplate> {
}
