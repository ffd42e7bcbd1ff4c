package com.tordarel.server.dao;

import com.tordarel.server.persistent.HealthConfiguration;

public class HealthConfigurationDao extends AbstractDao<HealthConfiguration> {
}
