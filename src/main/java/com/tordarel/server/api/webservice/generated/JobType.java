package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for JobType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>{@code
 * <simpleType name="JobType">
 *   <restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     <enumeration value="ETL_GRAPH"/>
 *     <enumeration value="JOBFLOW"/>
 *     <enumeration value="SUBGRAPH"/>
 *     <enumeration value="SUBJOBFLOW"/>
 *     <enumeration value="RESTJOB"/>
 *     <enumeration value="WRANGLER_JOB"/>
 *   </restriction>
 * </simpleType>
 * }</pre>
 * 
 */
@XmlType(name = "JobType")
@XmlEnum
public enum JobType {

    /**
     * Each constant's name is also its XML value, so renaming a constant changes the wire format.
     */
    ETL_GRAPH,
    JOBFLOW,
    SUBGRAPH,
    SUBJOBFLOW,
    RESTJOB,
    WRANGLER_JOB;

    /**
     * Returns the constant name, matching the schema enumeration exactly.
     */
    public String value() {
        return name();
    }

    /**
     * Enum valueOf throws IllegalArgumentException for an unknown string and NullPointerException
     * for null.
     */
    public static JobType fromValue(String v) {
        return valueOf(v);
    }

}
