/**
 * Every element in this package is written qualified in this namespace with the "cs" prefix;
 * time units are written by name.
 */
@XmlSchema(xmlns = @XmlNs(prefix = "cs", namespaceURI = "http://tordarel.com/server/data"), namespace = "http://tordarel.com/server/data", elementFormDefault = XmlNsForm.QUALIFIED)
@XmlJavaTypeAdapter(type = TimeUnit.class, value = TimeUnitAdapter.class)
package com.tordarel.server.persistent;

import java.util.concurrent.TimeUnit;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import com.tordarel.server.persistent.jaxb.TimeUnitAdapter;
