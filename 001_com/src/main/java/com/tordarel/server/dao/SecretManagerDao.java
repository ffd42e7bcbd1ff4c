package com.tordarel.server.dao;

import com.tordarel.server.persistent.SecretManager;

public class SecretManagerDao extends AbstractDao<SecretManager> {
}
