package com.tordarel.server.worker.commons.debug;

public enum DataViewMode {
	;
}
