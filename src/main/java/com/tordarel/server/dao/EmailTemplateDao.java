package com.tordarel.server.dao;

import com.tordarel.server.persistent.EmailTemplate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO of e-mail templates.
 */
public class EmailTemplateDao extends AbstractDao<EmailTemplate> {

	/**
	 * @return the pattern templates (offered for new e-mail tasks), by name
	 */
	public List<EmailTemplate> getEmailPatterns() {
		// Only templates flagged as patterns are returned, and templates without that flag never
		// appear here.
		return list("SELECT t FROM EmailTemplate t WHERE t.pattern = true ORDER BY t.name", null, -1, -1);
	}

	/**
	 * @return the pattern template with the name, or null
	 */
	public EmailTemplate findByName(String name) {
		Map<String, Object> params = new HashMap<>();
		params.put("name", name);
		// Several patterns may share a name. Ordering by id with at most one result returns the
		// one with the lowest id.
		List<EmailTemplate> result = list("SELECT t FROM EmailTemplate t WHERE t.pattern = true AND t.name = :name ORDER BY t.id", params, -1, 1);
		return result.isEmpty() ? null : result.get(0);
	}
}
