package com.tordarel.server.persistent;

public class ListenerEventTrigger extends AbstractEventTrigger {

	private static final long serialVersionUID = 1L;
}
