/*
 * Response body of the GetUser call that carries one UserInfo.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the GetUser operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "user"
})
@XmlRootElement(name = "GetUserResponse")
public class GetUserResponse {

    // Unlike most response fields here, this one has no required flag, so the element is optional
    // and the caller must handle a null user.
    protected UserInfo user;

    public UserInfo getUser() {
        return user;
    }

    public void setUser(UserInfo value) {
        this.user = value;
    }

}
