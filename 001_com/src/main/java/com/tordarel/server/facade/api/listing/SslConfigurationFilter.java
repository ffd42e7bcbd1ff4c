package com.tordarel.server.facade.api.listing;

import java.io.Serializable;

public class SslConfigurationFilter implements Serializable {

	private static final long serialVersionUID = 1L;
}
