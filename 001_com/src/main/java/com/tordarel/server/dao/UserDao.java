package com.tordarel.server.dao;

import com.tordarel.server.persistent.User;

public class UserDao extends AbstractDao<User> {
}
