/*
 * Returns an AWSCredentials object in the out element.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the GetAWSCredentials operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "out"
})
@XmlRootElement(name = "GetAWSCredentialsResponse")
public class GetAWSCredentialsResponse {

    // This has no required flag, so the out element may be missing and the field then stays null.
    protected AWSCredentials out;

    public AWSCredentials getOut() {
        return out;
    }

    public void setOut(AWSCredentials value) {
        this.out = value;
    }

}
