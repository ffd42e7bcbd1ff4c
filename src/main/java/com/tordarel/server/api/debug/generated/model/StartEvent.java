package com.tordarel.server.api.debug.generated.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The debugged graph has started.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StartEvent")
public class StartEvent extends DebugEvent {


}
