package com.tordarel.server.dao;

import com.tordarel.server.persistent.SecureParamPasswd;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO of the stored master passwords of secure parameters, looked up by their id.
 */
public class SecureParamPasswdDao extends AbstractDao<SecureParamPasswd> {

	/**
	 * @return the password stored under the id, or null
	 */
	public SecureParamPasswd findById(String passwdId) {
		Map<String, Object> params = new HashMap<>();
		params.put("passwdId", passwdId);
		// Only the first match is read; further rows with the same id are ignored.
		List<SecureParamPasswd> result = list("SELECT p FROM SecureParamPasswd p WHERE p.passwdId = :passwdId", params, -1, 1);
		return result.isEmpty() ? null : result.get(0);
	}

	@Override
	public void delete(SecureParamPasswd passwd) {
		// Looked up by passwdId, not by entity id; a password not stored is not an error.
		SecureParamPasswd stored = findById(passwd.getPasswdId());
		if (stored != null) {
			getEntityManager().remove(stored);
		}
	}
}
