package com.tordarel.server.worker.commons.debug;

public class DataView implements java.io.Serializable {
}
