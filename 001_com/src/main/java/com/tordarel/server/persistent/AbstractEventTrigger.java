package com.tordarel.server.persistent;

import java.io.Serializable;

public abstract class AbstractEventTrigger implements Serializable {

	private static final long serialVersionUID = 1L;
}
