package com.tordarel.server.facade.api.resp;

import java.io.Serializable;

public class EdgeDebugInfo implements Serializable {

	private static final long serialVersionUID = 1L;
}
