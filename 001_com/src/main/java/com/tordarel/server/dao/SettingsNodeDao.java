package com.tordarel.server.dao;

import com.tordarel.server.persistent.SettingsNode;

public class SettingsNodeDao extends AbstractDao<SettingsNode> {
}
