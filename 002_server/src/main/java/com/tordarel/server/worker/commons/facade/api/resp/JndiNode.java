package com.tordarel.server.worker.commons.facade.api.resp;

public class JndiNode implements java.io.Serializable {
	public enum NodeType { X }
}
