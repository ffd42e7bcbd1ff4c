/*
 * Creates the default administrator, only on the first start on an empty database. Both standard
 * groups must already exist. The user's fields come from installerProperties, its domain comes
 * from security.default_domain, and the security service creates it with the configured password.
 */
package com.tordarel.server.installer;

import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.worker.commons.facade.api.Response;

import org.apache.log4j.Logger;

/**
 * Installs default admin user. It is created on the first start
 * on the empty database.
 */
public class AdminUserInstaller extends AbstractInstaller {

    private static Logger log = Logger.getLogger(AdminUserInstaller.class);

    @Override
    public String getName() {
    	return "AdminUserInstaller";
    }
    
    @Override
    public boolean isInstallationNeccessary() {
    	return isFirstStartOnTheEmptyDatabase();
    }
    
    @Override
    protected void doInstall() {
        // Both groups are looked up by exact name. A missing one aborts the install with a
        // NullPointerException before any user object is built.
        UserGroup allUsers = persistenceService.findUserGroupByName("All users");
        if (allUsers == null) throw new NullPointerException("Required user group All users not found.");
        UserGroup admins = persistenceService.findUserGroupByName("Administrator");
        if (admins == null) throw new NullPointerException("Required user group Administrator not found.");

        String defaultDomain = configuration.getProperty("security.default_domain");

        User admin = new User();

        String password = installerProperties.getProperty("installer.adminuser.password");

        admin.setDomain(defaultDomain);
        admin.setUsername(installerProperties.getProperty("installer.adminuser.username"));
        admin.setFirstName(installerProperties.getProperty("installer.adminuser.firstName"));
        admin.setLastName(installerProperties.getProperty("installer.adminuser.lastName"));
        admin.setEmail(installerProperties.getProperty("installer.adminuser.email"));
        admin.addStandardGroup(allUsers);
        admin.addStandardGroup(admins);

        // The same password is passed for both password arguments. A response that is not ok
        // throws, so a failed creation stops this installer instead of continuing without an
        // admin.
        Response<User> res = security.createUserInternal(admin, password, password, false);
        if (res.isOk()) {
            log.debug("Admin user created");
        } else {
            throw new CloverServerException("Could not create admin user: " + res);
        }
    }

}
