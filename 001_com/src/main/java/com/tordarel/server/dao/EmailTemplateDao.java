package com.tordarel.server.dao;

import com.tordarel.server.persistent.EmailTemplate;

public class EmailTemplateDao extends AbstractDao<EmailTemplate> {
}
