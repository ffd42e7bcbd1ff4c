package com.tordarel.server.datasource;

public class DbConfiguration {
}
