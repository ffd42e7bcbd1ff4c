/*
 * Holds two serializable switches for building a support package: whether server configuration is
 * included, which is off by default, and whether the package size is limited, which is on by
 * default.
 */
package com.tordarel.server.facade.api.resp;

import java.io.Serializable;

public class SupportPackageOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean includeServerConfiguration;
    private boolean limitPackageSize = true;

    public boolean isIncludeServerConfiguration() {
        return includeServerConfiguration;
    }

    public void setIncludeServerConfiguration(final boolean includeServerConfiguration) {
        this.includeServerConfiguration = includeServerConfiguration;
    }

    public boolean isLimitPackageSize() {
        return limitPackageSize;
    }

    public void setLimitPackageSize(final boolean limitPackageSize) {
        this.limitPackageSize = limitPackageSize;
    }
}
