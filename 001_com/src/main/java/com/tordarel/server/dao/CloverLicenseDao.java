package com.tordarel.server.dao;

import com.tordarel.server.persistent.CloverLicense;

public class CloverLicenseDao extends AbstractDao<CloverLicense> {
}
