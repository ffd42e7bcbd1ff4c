/*
 * Provides a helper that makes sure a directory exists for a path that may contain placeholders.
 * It creates parent directories as needed and throws a server exception when it cannot.
 */
package com.tordarel.server.installer;

import com.tordarel.server.facade.api.exceptions.CloverServerException;

import java.io.File;

import org.apache.log4j.Logger;
import org.jetel.util.string.UnicodeBlanks;

public abstract class DirectoryInstaller extends AbstractInstaller {
    private static Logger log = Logger.getLogger(DirectoryInstaller.class);

    protected void createDirectory(String path) {
        String dir = propertyResolverHelper.resolveAllPlaceholders(path);
        if (!UnicodeBlanks.isBlank(dir)) {
            File file = new File(dir);
            String simpleName = file.getName();

            if (!file.exists()) {
                log.info(String.format("Creating " + simpleName + " directory '%s'", dir));
                // The second exists check tolerates the directory having been created by another
                // thread or process between mkdirs and the check.
                if (!file.mkdirs() && !file.exists()) { // fails only if the directory still does not exist
                    throw new CloverServerException(String.format("Unable to create " + simpleName + " directory '%s'", dir));
                }
            } else {
                // An existing regular file at the path is treated as an error, not replaced.
                if (!file.isDirectory()) {
                    throw new CloverServerException(String.format("Unable to create " + simpleName + " directory '%s', file already exists", dir));
                }
            }
        } else {
            // A blank resolved path reports the original unresolved string, so the message shows
            // which placeholder produced nothing.
            throw new CloverServerException(String.format("Unable to create directory, the path is empty (unresolved property %s)", path));
        }
    }
}
