package com.tordarel.server.dao;

import com.tordarel.server.persistent.SslConfiguration;

public class SslConfigurationDao extends AbstractDao<SslConfiguration> {
}
