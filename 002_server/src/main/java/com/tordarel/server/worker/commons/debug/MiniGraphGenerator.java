package com.tordarel.server.worker.commons.debug;

public class MiniGraphGenerator {
	public static class MiniGraphExecution { }
}
