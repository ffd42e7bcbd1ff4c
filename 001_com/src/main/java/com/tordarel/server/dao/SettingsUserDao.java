package com.tordarel.server.dao;

import com.tordarel.server.persistent.SettingsUser;

public class SettingsUserDao extends AbstractDao<SettingsUser> {
}
