/*
 * Handles a remoting HTTP request: it reads the serialized invocation, runs it on the exported
 * service and writes the result back. If reading fails because a class named in the request cannot
 * be loaded, the error is logged and sent to the client as the invocation result rather than
 * escaping the handler.
 */
package com.tordarel.server.worker;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.remoting.httpinvoker.HttpInvokerServiceExporter;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

/**
 * Invoker exporter which reports a {@link ClassNotFoundException} raised while reading
 * the invocation back to the client as the invocation result.
 */
public class WorkerHttpInvokerExporter extends HttpInvokerServiceExporter {

    private final Logger log = Logger.getLogger(WorkerHttpInvokerExporter.class);

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            RemoteInvocation invocation = readRemoteInvocation(request);
            // invokeAndCreateResult already captures exceptions thrown by the service into the
            // result, so only a ClassNotFoundException from reading reaches the catch below.
            RemoteInvocationResult result = invokeAndCreateResult(invocation, getProxy());
            writeRemoteInvocationResult(request, response, result);
        } catch (ClassNotFoundException ex) {
            log.error("Class not found during deserialization", ex);
            RemoteInvocationResult result = new RemoteInvocationResult(ex);
            writeRemoteInvocationResult(request, response, result);
        }
    }
}
