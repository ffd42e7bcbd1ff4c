/*
 * Supplies the data source injected under the name mainDataSource as the non-JTA data source of
 * each persistence unit Spring post-processes. The setter must run first; otherwise the field is
 * still null when postProcessPersistenceUnitInfo sets it.
 */
package com.tordarel.server.config;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.springframework.orm.jpa.persistenceunit.MutablePersistenceUnitInfo;
import org.springframework.orm.jpa.persistenceunit.PersistenceUnitPostProcessor;

/**
 * Spring bean providing the main data source to the JPA persistence unit.
 */
public class HibernateConfig implements PersistenceUnitPostProcessor {
	
	private DataSource dataSource;
	
	@Override
	public void postProcessPersistenceUnitInfo(MutablePersistenceUnitInfo pui) {
		pui.setNonJtaDataSource(dataSource);
	}

	@Resource(name = "mainDataSource")
	public void setNonJtaDataSource(DataSource nonJtaDataSource) {
		this.dataSource = nonJtaDataSource;
	}

}
