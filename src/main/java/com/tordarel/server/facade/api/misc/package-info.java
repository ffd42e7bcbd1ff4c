/**
 * Types bound to XML from this package (the operation permissions of user groups) are in this
 * namespace.
 */
@XmlSchema(xmlns = @XmlNs(prefix = "cs", namespaceURI = "http://tordarel.com/server/data"), namespace = "http://tordarel.com/server/data", elementFormDefault = XmlNsForm.QUALIFIED)
package com.tordarel.server.facade.api.misc;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
