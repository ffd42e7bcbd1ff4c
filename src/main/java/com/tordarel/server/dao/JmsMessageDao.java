package com.tordarel.server.dao;

import com.tordarel.server.persistent.JmsMessageTemplate;

import java.util.List;

/**
 * DAO of JMS message templates.
 */
public class JmsMessageDao extends AbstractDao<JmsMessageTemplate> {

	/**
	 * @return the pattern templates (offered for new JMS message tasks), by name
	 */
	public List<JmsMessageTemplate> getJmsMessagePatterns() {
		// Only templates flagged as patterns. There are no parameters, hence null.
		return list("SELECT t FROM JmsMessageTemplate t WHERE t.pattern = true ORDER BY t.name", null, -1, -1);
	}
}
