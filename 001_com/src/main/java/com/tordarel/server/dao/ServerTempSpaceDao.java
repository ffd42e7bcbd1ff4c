package com.tordarel.server.dao;

import com.tordarel.server.persistent.ServerTempSpace;

public class ServerTempSpaceDao extends AbstractDao<ServerTempSpace> {
}
