package com.tordarel.server.dao;

import com.tordarel.server.persistent.SmtpOAuth2Tokens;

public class SmtpOAuth2TokensDao extends AbstractDao<SmtpOAuth2Tokens> {
}
