package com.tordarel.server.worker.commons.debug;

public interface ViewReader {
}
