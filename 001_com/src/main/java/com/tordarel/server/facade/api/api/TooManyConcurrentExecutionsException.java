package com.tordarel.server.facade.api.exceptions;

import java.io.Serializable;

public class TooManyConcurrentExecutionsException implements Serializable {

	private static final long serialVersionUID = 1L;
}
