package com.tordarel.server.dao;

import com.tordarel.server.persistent.NodeStatus;

public class NodeStatusDao extends AbstractDao<NodeStatus> {
}
