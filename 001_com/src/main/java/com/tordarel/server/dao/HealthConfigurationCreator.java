package com.tordarel.server.dao;

public class HealthConfigurationCreator {
}
