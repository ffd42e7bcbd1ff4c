package com.tordarel.server.api.debug.generated.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The debugged job run has ended.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TerminateEvent")
public class TerminateEvent extends DebugEvent {


}
