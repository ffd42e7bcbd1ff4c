/*
 * Declares the JAX-WS SOAP contract of the CTL debugger, in which each operation is wrapped in a
 * request and a response element named after it in the service namespace, while its parameters are
 * unqualified elements named by @WebParam. Calls identify a run by runId and, where needed, a
 * thread and a stack frame by threadId and frameId. In addBreakpoints the Java parameter runId
 * travels as the element rootRunId, unlike in the other operations. resume and suspend take a
 * boxed Long threadId so that it can be null. Every operation can throw DebugFault, which carries
 * a DebugFaultInfo detail.
 */
package com.tordarel.server.api.debug.generated;

import com.tordarel.server.api.debug.generated.model.Breakpoint;
import com.tordarel.server.api.debug.generated.model.DebugEvent;
import com.tordarel.server.api.debug.generated.model.StackFrame;
import com.tordarel.server.api.debug.generated.model.StepType;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Remote CTL debugger: events, threads, stack frames, breakpoints, stepping and variables of a job
 * run started in debug mode. Every operation takes the session token of a logged-in user.
 */
@WebService(name = "DebugService", targetNamespace = "http://server.tordarel.com/DebugService/")
@XmlSeeAlso({
    // Lists the model package's ObjectFactory so that the JAXB context built for this service also
    // knows the classes that factory refers to, beyond those reachable from the parameter and
    // result types.
    com.tordarel.server.api.debug.generated.model.ObjectFactory.class
})
public interface DebugService {

    /**
     * Returns the events of a debugged run that happened since the last call, and removes them from the queue.
     */
    @WebMethod(operationName = "TakeDebugEvents", action = "http://server.tordarel.com/DebugService/TakeDebugEvents")
    @WebResult(name = "events", targetNamespace = "")
    @RequestWrapper(localName = "TakeDebugEvents", targetNamespace = "http://server.tordarel.com/DebugService/")
    @ResponseWrapper(localName = "TakeDebugEventsResponse", targetNamespace = "http://server.tordarel.com/DebugService/")
    public List<DebugEvent> takeDebugEvents(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "runId", targetNamespace = "")
        long runId)
        throws DebugFault
    ;

    /**
     * Lists the CTL threads of a debugged run.
     */
    @WebMethod(operationName = "GetThreads", action = "http://server.tordarel.com/DebugService/GetThreads")
    @WebResult(name = "threads", targetNamespace = "")
    @RequestWrapper(localName = "GetThreads", targetNamespace = "http://server.tordarel.com/DebugService/")
    @ResponseWrapper(localName = "GetThreadsResponse", targetNamespace = "http://server.tordarel.com/DebugService/")
    public List<com.tordarel.server.api.debug.generated.model.Thread> getThreads(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "runId", targetNamespace = "")
        long runId)
        throws DebugFault
    ;

    /**
     * Lists the stack frames of a suspended CTL thread.
     */
    @WebMethod(operationName = "GetStackFrames", action = "http://server.tordarel.com/DebugService/GetStackFrames")
    @WebResult(name = "stackFrames", targetNamespace = "")
    @RequestWrapper(localName = "GetStackFrames", targetNamespace = "http://server.tordarel.com/DebugService/")
    @ResponseWrapper(localName = "GetStackFramesResponse", targetNamespace = "http://server.tordarel.com/DebugService/")
    public List<StackFrame> getStackFrames(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "runId", targetNamespace = "")
        long runId,
        @WebParam(name = "threadId", targetNamespace = "")
        long threadId)
        throws DebugFault
    ;

    /**
     * Resumes one CTL thread, or all threads of the run when no thread is given.
     */
    @WebMethod(operationName = "Resume", action = "http://server.tordarel.com/DebugService/Resume")
    @RequestWrapper(localName = "Resume", targetNamespace = "http://server.tordarel.com/DebugService/", className = "com.tordarel.server.api.debug.generated.Resume")
    @ResponseWrapper(localName = "ResumeResponse", targetNamespace = "http://server.tordarel.com/DebugService/")
    public void resume(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "runId", targetNamespace = "")
        long runId,
        @WebParam(name = "threadId", targetNamespace = "")
        Long threadId)
        throws DebugFault
    ;

    /**
     * Suspends one CTL thread, or all threads of the run when no thread is given.
     */
    @WebMethod(operationName = "Suspend", action = "http://server.tordarel.com/DebugService/Suspend")
    @RequestWrapper(localName = "Suspend", targetNamespace = "http://server.tordarel.com/DebugService/")
    @ResponseWrapper(localName = "SuspendResponse", targetNamespace = "http://server.tordarel.com/DebugService/")
    public void suspend(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "runId", targetNamespace = "")
        long runId,
        @WebParam(name = "threadId", targetNamespace = "")
        Long threadId)
        throws DebugFault
    ;

    /**
     * Adds breakpoints to a debugged run.
     */
    @WebMethod(operationName = "AddBreakpoints", action = "http://server.tordarel.com/DebugService/AddBreakpoints")
    @RequestWrapper(localName = "AddBreakpoints", targetNamespace = "http://server.tordarel.com/DebugService/", className = "com.tordarel.server.api.debug.generated.AddBreakpoints")
    @ResponseWrapper(localName = "AddBreakpointsResponse", targetNamespace = "http://server.tordarel.com/DebugService/")
    public void addBreakpoints(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "rootRunId", targetNamespace = "")
        long runId,
        @WebParam(name = "breakpoints", targetNamespace = "")
        List<Breakpoint> breakpoints)
        throws DebugFault
    ;

    /**
     * Removes breakpoints from a debugged run.
     */
    @WebMethod(operationName = "RemoveBreakpoints", action = "http://server.tordarel.com/DebugService/RemoveBreakpoints")
    @RequestWrapper(localName = "RemoveBreakpoints", targetNamespace = "http://server.tordarel.com/DebugService/")
    @ResponseWrapper(localName = "RemoveBreakpointsResponse", targetNamespace = "http://server.tordarel.com/DebugService/")
    public void removeBreakpoints(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "runId", targetNamespace = "")
        long runId,
        @WebParam(name = "breakpoints", targetNamespace = "")
        List<Breakpoint> breakpoints)
        throws DebugFault
    ;

    /**
     * Changes the condition, hit count or state of a breakpoint.
     */
    @WebMethod(operationName = "ModifyBreakpoint", action = "http://server.tordarel.com/DebugService/ModifyBreakpoint")
    @RequestWrapper(localName = "ModifyBreakpoint", targetNamespace = "http://server.tordarel.com/DebugService/")
    @ResponseWrapper(localName = "ModifyBreakpointResponse", targetNamespace = "http://server.tordarel.com/DebugService/")
    public void modifyBreakpoint(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "runId", targetNamespace = "")
        long runId,
        @WebParam(name = "breakpoint", targetNamespace = "")
        Breakpoint breakpoint)
        throws DebugFault
    ;

    /**
     * Turns stopping on breakpoints on or off for a debugged run.
     */
    @WebMethod(operationName = "SetBreakingEnabled", action = "http://server.tordarel.com/DebugService/SetBreakingEnabled")
    @RequestWrapper(localName = "SetBreakingEnabled", targetNamespace = "http://server.tordarel.com/DebugService/")
    @ResponseWrapper(localName = "SetBreakingEnabledResponse", targetNamespace = "http://server.tordarel.com/DebugService/")
    public void setBreakingEnabled(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "runId", targetNamespace = "")
        long runId,
        @WebParam(name = "enabled", targetNamespace = "")
        boolean enabled)
        throws DebugFault
    ;

    /**
     * Steps a suspended CTL thread into, over or out of the current call.
     */
    @WebMethod(operationName = "StepThread", action = "http://server.tordarel.com/DebugService/StepThread")
    @RequestWrapper(localName = "StepThread", targetNamespace = "http://server.tordarel.com/DebugService/")
    @ResponseWrapper(localName = "StepThreadResponse", targetNamespace = "http://server.tordarel.com/DebugService/")
    public void stepThread(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "runId", targetNamespace = "")
        long runId,
        @WebParam(name = "threadId", targetNamespace = "")
        long threadId,
        @WebParam(name = "step", targetNamespace = "")
        StepType step)
        throws DebugFault
    ;

    /**
     * Resumes a CTL thread until it reaches the given line.
     */
    @WebMethod(operationName = "RunToLine", action = "http://server.tordarel.com/DebugService/RunToLine")
    @RequestWrapper(localName = "RunToLine", targetNamespace = "http://server.tordarel.com/DebugService/")
    @ResponseWrapper(localName = "RunToLineResponse", targetNamespace = "http://server.tordarel.com/DebugService/")
    public void runToLine(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "runId", targetNamespace = "")
        long runId,
        @WebParam(name = "threadId", targetNamespace = "")
        long threadId,
        @WebParam(name = "breakpoint", targetNamespace = "")
        Breakpoint breakpoint,
        @WebParam(name = "skipBreakpoints", targetNamespace = "")
        boolean skipBreakpoints)
        throws DebugFault
    ;

    /**
     * Lists the variables visible in a stack frame and the records of the component ports.
     */
    @WebMethod(operationName = "ListVariables", action = "http://server.tordarel.com/DebugService/ListVariables")
    @WebResult(name = "variables", targetNamespace = "")
    @RequestWrapper(localName = "ListVariables", targetNamespace = "http://server.tordarel.com/DebugService/")
    @ResponseWrapper(localName = "ListVariablesResponse", targetNamespace = "http://server.tordarel.com/DebugService/")
    public VariableListing listVariables(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "runId", targetNamespace = "")
        long runId,
        @WebParam(name = "threadId", targetNamespace = "")
        long threadId,
        @WebParam(name = "frameId", targetNamespace = "")
        int frameId,
        @WebParam(name = "inspectRecords", targetNamespace = "")
        Boolean inspectRecords)
        throws DebugFault
    ;

    /**
     * Evaluates a CTL expression in a stack frame of a suspended thread.
     */
    @WebMethod(operationName = "EvaluateExpression", action = "http://server.tordarel.com/DebugService/EvaluateExpression")
    @WebResult(name = "result", targetNamespace = "")
    @RequestWrapper(localName = "EvaluateExpression", targetNamespace = "http://server.tordarel.com/DebugService/")
    @ResponseWrapper(localName = "EvaluateExpressionResponse", targetNamespace = "http://server.tordarel.com/DebugService/")
    public com.tordarel.server.api.debug.generated.model.Variable evaluateExpression(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "expression", targetNamespace = "")
        String expression,
        @WebParam(name = "runId", targetNamespace = "")
        long runId,
        @WebParam(name = "threadId", targetNamespace = "")
        long threadId,
        @WebParam(name = "frameId", targetNamespace = "")
        int frameId)
        throws DebugFault
    ;
}
