/**
 * Qualifies every XML element of this package in the server data namespace, written with prefix
 * cs.
 */
@XmlSchema(xmlns = @XmlNs(prefix = "cs", namespaceURI = "http://tordarel.com/server/data"), namespace = "http://tordarel.com/server/data", elementFormDefault = XmlNsForm.QUALIFIED)
package com.tordarel.server.library.connection;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
