package com.tordarel.server.facade.api.commands;

import java.io.Serializable;

public class JobFilter implements Serializable {

	private static final long serialVersionUID = 1L;
}
