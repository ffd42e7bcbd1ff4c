package com.tordarel.server.dbschema;

import org.hibernate.dialect.DerbyTenSevenDialect;

/**
 * Hibernate dialect of the embedded Derby system database: entity ids come from a table
 * (hibernate_sequence) rather than from database sequences, so the schema needs no sequences.
 */
public class DerbyTableIdDialect extends DerbyTenSevenDialect {

	/**
	 * Both overrides return false, so Hibernate falls back to table-generated ids.
	 */
	@Override
	public boolean supportsSequences() {
		return false;
	}

	@Override
	public boolean supportsPooledSequences() {
		return false;
	}
}
