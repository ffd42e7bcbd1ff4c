package com.tordarel.server.dao;

import com.tordarel.server.persistent.EventListenerDetail;

public class EventListenerDetailDao extends AbstractDao<EventListenerDetail> {
}
