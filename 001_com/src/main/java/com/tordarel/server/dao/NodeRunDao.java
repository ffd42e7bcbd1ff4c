package com.tordarel.server.dao;

import com.tordarel.server.persistent.NodeRun;

public class NodeRunDao extends AbstractDao<NodeRun> {
}
