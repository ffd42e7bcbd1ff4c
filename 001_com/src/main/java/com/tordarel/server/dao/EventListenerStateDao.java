package com.tordarel.server.dao;

import com.tordarel.server.persistent.EventListenerState;

public class EventListenerStateDao extends AbstractDao<EventListenerState> {
}
