/*
 * Holds two flags and an expiry value, written in the order authorized, refreshAvailable, expires.
 * All three are primitives, so each element is always emitted.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Authorization state of an OAuth2 connection; expires is in milliseconds since the epoch, 0 for no expiry.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IsOAuth2ConnectionAuthorizedResult", propOrder = {
    "authorized",
    "refreshAvailable",
    "expires"
})
public class IsOAuth2ConnectionAuthorizedResult {

    protected boolean authorized;
    protected boolean refreshAvailable;
    // Because this is a primitive long, an absent element also reads as 0, which cannot be told
    // apart from the value meaning no expiry.
    protected long expires;

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean value) {
        this.authorized = value;
    }

    public boolean isRefreshAvailable() {
        return refreshAvailable;
    }

    public void setRefreshAvailable(boolean value) {
        this.refreshAvailable = value;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long value) {
        this.expires = value;
    }

}
