/*
 * Names the configuration category kinds, each with an identifier returned by getPrettyUrlId that
 * can differ from its constant name, as SMTP gives "email".
 */
package com.tordarel.server.config;

public enum ConfigurationCategoryType {
    CONFIG_FILE("config_file"),
	DATABASE("database"),
	CLUSTER("cluster"),
	LDAP("ldap"),
	SMTP("email"),
	SANDBOX("sandboxes"),
	ENCRYPTION("encryption"),
	LICENCE("license"),
	WORKER("worker"),
	DATA_MANAGER_DATABASE("data_manager_database");

	private final String urlId;
 
	private ConfigurationCategoryType(String urlId) {
        this.urlId = urlId;
    }
	
	public String getPrettyUrlId() {
	    return urlId;
	}	
}
