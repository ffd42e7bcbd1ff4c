/*
 * Returns the TransformationPlan that the AnalyseGraph request produces.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the AnalyseGraph operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "transformationPlan"
})
@XmlRootElement(name = "AnalyseGraphResponse")
public class AnalyseGraphResponse {

    // This element is not marked required, so it may be null after unmarshal; check it before use.
    protected TransformationPlan transformationPlan;

    public TransformationPlan getTransformationPlan() {
        return transformationPlan;
    }

    public void setTransformationPlan(TransformationPlan value) {
        this.transformationPlan = value;
    }

}
