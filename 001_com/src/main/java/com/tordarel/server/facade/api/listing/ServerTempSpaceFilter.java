package com.tordarel.server.facade.api.listing;

import java.io.Serializable;

public class ServerTempSpaceFilter implements Serializable {

	private static final long serialVersionUID = 1L;
}
