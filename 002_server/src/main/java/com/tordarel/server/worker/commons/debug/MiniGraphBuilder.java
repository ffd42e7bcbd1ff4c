package com.tordarel.server.worker.commons.debug;

public class MiniGraphBuilder {
}
