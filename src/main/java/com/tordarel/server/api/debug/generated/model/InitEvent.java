package com.tordarel.server.api.debug.generated.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The debugged job has been initialized.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InitEvent")
public class InitEvent extends DebugEvent {


}
