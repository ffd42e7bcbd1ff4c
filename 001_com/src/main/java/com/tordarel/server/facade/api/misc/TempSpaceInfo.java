package com.tordarel.server.facade.api.misc;

import java.io.Serializable;

public class TempSpaceInfo implements Serializable {

	private static final long serialVersionUID = 1L;
}
