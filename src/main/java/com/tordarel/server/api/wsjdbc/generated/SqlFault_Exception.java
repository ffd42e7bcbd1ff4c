/*
 * Checked exception that JAX-WS maps to the web-service fault whose detail is a SqlFault, so a
 * remote SQL fault reaches the client as this exception with its detail bean attached.
 */
package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.ws.WebFault;

@WebFault(name = "SqlFaultInfo", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/")
public class SqlFault_Exception
        extends Exception {

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private SqlFault faultInfo;

    public SqlFault_Exception(String message, SqlFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Same as the two-argument form, but also chains the underlying cause.
     */
    public SqlFault_Exception(String message, SqlFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * @return returns fault bean: com.tordarel.server.api.wsjdbc.generated.SqlFault
     */
    public SqlFault getFaultInfo() {
        return faultInfo;
    }

}
