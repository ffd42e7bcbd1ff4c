package com.tordarel.server.worker.commons.debug;

public class MiniGraphOptions implements java.io.Serializable {
}
