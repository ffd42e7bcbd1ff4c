/**
 * Puts all JAXB-mapped types of the package in one XML namespace under the prefix cs, with local
 * elements qualified.
 */
@XmlSchema(xmlns = @XmlNs(prefix = "cs", namespaceURI = "http://tordarel.com/server/data"), namespace = "http://tordarel.com/server/data", elementFormDefault = XmlNsForm.QUALIFIED)
package com.tordarel.server.worker.commons.persistent;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
