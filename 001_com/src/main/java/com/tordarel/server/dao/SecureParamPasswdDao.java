package com.tordarel.server.dao;

import com.tordarel.server.persistent.SecureParamPasswd;

public class SecureParamPasswdDao extends AbstractDao<SecureParamPasswd> {
}
