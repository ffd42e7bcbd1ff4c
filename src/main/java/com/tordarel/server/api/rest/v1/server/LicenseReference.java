/*
 * Points at the license sub-resource under a given server reference and stamps new License model
 * objects with that URL and the License type name.
 */
package com.tordarel.server.api.rest.v1.server;

import com.tordarel.server.api.common.rest.ResourceReference;
import com.tordarel.server.api.rest.generated.v1.model.License;

/**
 * Reference to the license of the server.
 *
 */
public class LicenseReference extends ResourceReference {
	private static final long serialVersionUID = 1L;
	public static final String LICENSE_PATH = "/license";
	public static final String LICENSE_TYPE = License.class.getSimpleName();
	
	public LicenseReference(ServerReference server) {
		super(server, LICENSE_PATH);
	}
	
	public License createLicense() {
		License license = new License();
		license.setAtSelf(getUrl());
		license.setAtType(LICENSE_TYPE);
		return license;
	}
}
