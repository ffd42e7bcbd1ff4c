package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * User details returned by GetUser; the server does not disclose any, so the type has no content.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserInfo")
public class UserInfo {

}
