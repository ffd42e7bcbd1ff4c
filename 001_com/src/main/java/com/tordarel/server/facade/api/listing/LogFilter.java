package com.tordarel.server.facade.api.listing;

import java.io.Serializable;

public class LogFilter implements Serializable {

	private static final long serialVersionUID = 1L;
}
