/*
 * Exposes a SOAP web service for debugging CTL code in running jobs: each public operation
 * resolves the caller's User from the session token through the server facade, forwards the
 * request to the job debug service bean, and converts results between the debugger's types and the
 * web-service model types. Any exception in an operation is rethrown as a DebugFault that carries
 * only the exception message. Both collaborators are looked up on every call from the Spring web
 * application context reached through the injected WebServiceContext, so operations work only
 * inside a web-service request. Most of the code turns runtime values (records, fields, lists,
 * maps, variants, dates, decimals) into nested SimpleVariable/CompositeVariable trees, inferring
 * types where none is declared and replacing XML-illegal control characters in strings.
 */
package com.tordarel.server.api.debug;

import com.tordarel.server.api.debug.generated.DebugFault;
import com.tordarel.server.api.debug.generated.DebugService;
import com.tordarel.server.api.debug.generated.VariableListing;
import com.tordarel.server.api.debug.generated.model.Breakpoint;
import com.tordarel.server.api.debug.generated.model.BreakpointConditionErrorEvent;
import com.tordarel.server.api.debug.generated.model.CompositeVariable;
import com.tordarel.server.api.debug.generated.model.CompositeVariableType;
import com.tordarel.server.api.debug.generated.model.DateVariable;
import com.tordarel.server.api.debug.generated.model.DebugEvent;
import com.tordarel.server.api.debug.generated.model.DecimalVariable;
import com.tordarel.server.api.debug.generated.model.InitEvent;
import com.tordarel.server.api.debug.generated.model.SimpleVariable;
import com.tordarel.server.api.debug.generated.model.StackFrame;
import com.tordarel.server.api.debug.generated.model.StartEvent;
import com.tordarel.server.api.debug.generated.model.StepType;
import com.tordarel.server.api.debug.generated.model.TerminateEvent;
import com.tordarel.server.api.debug.generated.model.ThreadResumeEvent;
import com.tordarel.server.api.debug.generated.model.ThreadStartEvent;
import com.tordarel.server.api.debug.generated.model.ThreadStopEvent;
import com.tordarel.server.api.debug.generated.model.ThreadSuspensionEvent;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.job.debug.BreakpointConditionErrorJob;
import com.tordarel.server.job.debug.JobDebugService;
import com.tordarel.server.job.debug.RunEvent;
import com.tordarel.server.job.debug.JobInitEvent;
import com.tordarel.server.job.debug.StepEvent;
import com.tordarel.server.job.debug.GraphStartedEvent;
import com.tordarel.server.job.debug.ThreadStartedEvent;
import com.tordarel.server.job.debug.ThreadStoppedEvent;
import com.tordarel.server.job.debug.BreakpointRequest;
import com.tordarel.server.job.debug.SimpleDebugRequest;
import com.tordarel.server.persistent.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.jws.HandlerChain;
import javax.jws.WebService;
import javax.servlet.ServletContext;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.jetel.ctl.data.TLType;
import org.jetel.ctl.data.TLType.TLTypeList;
import org.jetel.ctl.data.TLType.TLTypeMap;
import org.jetel.ctl.data.TLType.TLTypeRecord;
import org.jetel.ctl.data.TLTypePrimitive;
import org.jetel.ctl.debug.DebugCommand.CommandType;
import org.jetel.ctl.debug.ListVariableResult;
import org.jetel.ctl.debug.RunToMark;
import org.jetel.ctl.debug.SerializedDataField;
import org.jetel.ctl.debug.SerializedDataRecord;
import org.jetel.ctl.debug.Variable;
import org.jetel.data.DataField;
import org.jetel.data.DataRecord;
import org.jetel.data.ListDataField;
import org.jetel.data.MapDataField;
import org.jetel.data.VariantDataField;
import org.jetel.data.primitive.Decimal;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataFieldType;
import org.jetel.util.ExceptionUtils;
import org.jetel.util.MiscUtils;
import org.jetel.util.string.UnicodeBlanks;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Implementation of DebugService.
 */
@WebService(endpointInterface = "com.tordarel.server.api.debug.generated.DebugService",
		wsdlLocation = "/WEB-INF/wsdl/DebugService.wsdl")
@HandlerChain(file="handlers.xml")
public class DebugServiceImpl implements DebugService {
	/**
	 * inferType iterates a list or map only when its size is at most this bound; a 101-element
	 * list is never scanned and becomes list<unknown>, which typeName shows as "list".
	 */
	private static final int maxInspectedSize = 100; // maximum size of list/map that will be processed when inferring its element type
	/**
	 * Created once in the static block and shared by all instances; toSerializableValue uses it to
	 * turn Date values into XML calendars.
	 */
	private static DatatypeFactory datatypeFactory;
	/**
	 * Holds every char below 32 except tab (9), line feed (10) and carriage return (13): 32 minus
	 * 3 gives exactly 29 slots.
	 */
	private static final char[] invalidXmlChars = new char[29];
	static {
	  try {
	    datatypeFactory = DatatypeFactory.newInstance();
	    int idx = 0;
	    // The loop fills the array in ascending order and ends with idx at 29, the array length;
	    // isInvalidChar relies on this sorted order for its binary search.
	    for (char c = 0; c < 32; c++) {
	      if (c != 9 && c != 10 && c != 13) {
	        invalidXmlChars[idx++] = c;
	      }
	    }
	  } catch (DatatypeConfigurationException e) {
	    // A missing DatatypeFactory aborts class initialisation, so the service cannot load at all
	    // rather than failing later on the first date.
	    throw new RuntimeException(e);
	  }
	}
  
    /**
     * Injected by the JAX-WS runtime; getBean reads the servlet context from its current message
     * context, so bean lookups are only meaningful while a request is being handled.
     */
    @Resource
    private WebServiceContext webServiceContext;

	/**
	 * Fetches the run's pending events for the authenticated user and converts each with
	 * toDebugEvent, keeping their order; one event of an unrecognised type makes the whole call
	 * fail with a DebugFault.
	 */
	@Override
	public List<DebugEvent> takeDebugEvents(String sessionToken, long runId) throws DebugFault {
		try {
			User user = getServerFacade().getUser(sessionToken);
  		List<RunEvent> runEvents = getCtlDebugSupport().getDebugEvents(user, runId);
			List<DebugEvent> events = new ArrayList<>(runEvents.size());
			for (RunEvent runEvent : runEvents) {
			  events.add(toDebugEvent(runEvent));
			}
			return events;
		} catch (Exception ex) {
			// The catch covers authentication failures from getUser as well as conversion errors;
			// the fault carries only the message text and a null detail.
			throw new DebugFault(ExceptionUtils.getMessage(ex), null);
		}
	}

	/**
	 * Copies each debugger thread into a model Thread; the run id comes from the argument, not
	 * from the thread object.
	 */
	@Override
	public List<com.tordarel.server.api.debug.generated.model.Thread> getThreads(String sessionToken, long runId) throws DebugFault {
		try {
			User user = getServerFacade().getUser(sessionToken);
  		List<org.jetel.ctl.debug.Thread> tmpThreads = getCtlDebugSupport().getThreads(user, runId);
			List<com.tordarel.server.api.debug.generated.model.Thread> threads = new ArrayList<>(tmpThreads.size());
			for (org.jetel.ctl.debug.Thread tmpThread : tmpThreads) {
				com.tordarel.server.api.debug.generated.model.Thread thread = new com.tordarel.server.api.debug.generated.model.Thread();
				thread.setRunId(runId);
				thread.setStepping(tmpThread.isStepping());
				thread.setSuspended(tmpThread.isSuspended());
				thread.setThreadId(tmpThread.getId());
				thread.setName(tmpThread.getName());
				threads.add(thread);
			}
			return threads;
		} catch (Exception ex) {
			throw new DebugFault(ExceptionUtils.getMessage(ex), null);
		}
	}

	/**
	 * Builds model frames for one thread; the thread id on each frame is the argument value, and
	 * line, file, call id and flags are copied as they are.
	 */
	@Override
	public List<StackFrame> getStackFrames(String sessionToken, long runId, long threadId) throws DebugFault {
		try {
			User user = getServerFacade().getUser(sessionToken);
  		List<org.jetel.ctl.debug.StackFrame> tmpStackFrames = getCtlDebugSupport().getStackFrames(user, runId, threadId);
			List<StackFrame> stackFrames = new ArrayList<>(tmpStackFrames.size());
			for (org.jetel.ctl.debug.StackFrame tmpStackFrame :  tmpStackFrames) {
			  StackFrame stackFrame = new StackFrame();
			  stackFrame.setName(tmpStackFrame.getName());
			  stackFrame.setCallId(tmpStackFrame.getCallId());
			  stackFrame.setSynthetic(tmpStackFrame.isSynthetic());
			  stackFrame.setGenerated(tmpStackFrame.isGenerated());
			  stackFrame.setThreadId(threadId);
			  stackFrame.setLineNumber(tmpStackFrame.getLineNumber());
			  stackFrame.setFile(tmpStackFrame.getFile());
			  // A null parameter-type array leaves the frame's list empty instead of failing in
			  // Arrays.asList.
			  if (tmpStackFrame.getParamTypes() != null) {
			    stackFrame.getParameterTypes().addAll(Arrays.asList(tmpStackFrame.getParamTypes()));
			  }
			  stackFrames.add(stackFrame);
			}
			return stackFrames;
		} catch (Exception ex) {
			throw new DebugFault(ExceptionUtils.getMessage(ex), null);
		}
	}

	/**
	 * The boxed thread id, null included, is passed unchanged to the debug service, which decides
	 * what a missing id means.
	 */
	@Override
	public void resume(String sessionToken, long runId, Long threadId) throws DebugFault {
		try {
			User user = getServerFacade().getUser(sessionToken);
  		getCtlDebugSupport().resumeThread(user, runId, threadId);
		} catch (Exception ex) {
			throw new DebugFault(ExceptionUtils.getMessage(ex), null);
		}
	}

	@Override
	public void suspend(String sessionToken, long runId, Long threadId) throws DebugFault {
		try {
			User user = getServerFacade().getUser(sessionToken);
  		getCtlDebugSupport().suspendThread(user, runId, threadId);
		} catch (Exception ex) {
			throw new DebugFault(ExceptionUtils.getMessage(ex), null);
		}
	}

	/**
	 * All breakpoints are converted before the debug service is called, so a failure on any
	 * element (or a null list) adds none of them.
	 */
	@Override
	public void addBreakpoints(String sessionToken, long runId, List<Breakpoint> breakpoints) throws DebugFault {
		try {
			User user = getServerFacade().getUser(sessionToken);
 		List<org.jetel.ctl.debug.Breakpoint> tmpBreakpoints = new ArrayList<>(breakpoints.size());
			for (Breakpoint breakpoint : breakpoints) {
				tmpBreakpoints.add(toCtlBreakpoint(breakpoint));
			}
			getCtlDebugSupport().addBreakpoints(user, runId, tmpBreakpoints);
		} catch (Exception ex) {
			throw new DebugFault(ExceptionUtils.getMessage(ex), null);
		}
	}

	/**
	 * Full breakpoints, including enabled flag, expression and hit count, are built even for
	 * removal; how they are matched is up to the debug service.
	 */
	@Override
	public void removeBreakpoints(String sessionToken, long runId, List<Breakpoint> breakpoints) throws DebugFault {
		try {
			User user = getServerFacade().getUser(sessionToken);
  		List<org.jetel.ctl.debug.Breakpoint> tmpBreakpoints = new ArrayList<>(breakpoints.size());
			for (Breakpoint breakpoint : breakpoints) {
					tmpBreakpoints.add(toCtlBreakpoint(breakpoint));
			}
			getCtlDebugSupport().removeBreakpoints(user, runId, tmpBreakpoints);
		} catch (Exception ex) {
			throw new DebugFault(ExceptionUtils.getMessage(ex), null);
		}
	}

	@Override
	public void modifyBreakpoint(String sessionToken, long runId, Breakpoint breakpoint) throws DebugFault {
		try {
			User user = getServerFacade().getUser(sessionToken);
	  	org.jetel.ctl.debug.Breakpoint tmpBreakpoint = toCtlBreakpoint(breakpoint);
  		getCtlDebugSupport().modifyBreakpoint(user, runId, tmpBreakpoint);
		} catch (Exception ex) {
			throw new DebugFault(ExceptionUtils.getMessage(ex), null);
		}
	}

	/**
	 * Forwards a run-wide switch for whether breakpoints may suspend threads.
	 */
	@Override
	public void setBreakingEnabled(String sessionToken, long runId, boolean enabled) throws DebugFault {
		try {
			User user = getServerFacade().getUser(sessionToken);
  		getCtlDebugSupport().setBreakingEnabled(user, runId, enabled);
		} catch (Exception ex) {
			throw new DebugFault(ExceptionUtils.getMessage(ex), null);
		}
	}

	/**
	 * The API StepType is mapped to the debugger CommandType by toStepType (STEP_INTO becomes
	 * STEP_IN) before forwarding.
	 */
	@Override
	public void stepThread(String sessionToken, long runId, long threadId, StepType step) throws DebugFault {
		try {
			User user = getServerFacade().getUser(sessionToken);
  		getCtlDebugSupport().stepThread(user, runId, threadId, toStepType(step));
		} catch (Exception ex) {
			throw new DebugFault(ExceptionUtils.getMessage(ex), null);
		}
	}

	@Override
	public void runToLine(String sessionToken, long runId, long threadId, Breakpoint breakpoint, boolean skipBreakpoints) throws DebugFault {
		try {
			User user = getServerFacade().getUser(sessionToken);
  		// Only the path and line number of the given breakpoint are used; its condition, hit count
  		// and enabled flag play no part in run-to-line.
  		RunToMark mark = new RunToMark(breakpoint.getPath(), breakpoint.getLineNumber());
			mark.setSkipBreakpoints(skipBreakpoints);
			getCtlDebugSupport().runToLine(user, runId, threadId, mark);
		} catch (Exception ex) {
			throw new DebugFault(ExceptionUtils.getMessage(ex), null);
		}
	}

	@Override
	public VariableListing listVariables(String sessionToken, long runId, long threadId, int frameId, Boolean inspectRecords) throws DebugFault {
		try {
		  // A caller that omits the flag gets records inspected, matching the previous behaviour
		  // of the operation.
		  if (inspectRecords == null) {
		    inspectRecords = true; // default value
		  }
      User user = getServerFacade().getUser(sessionToken);
			ListVariableResult vars = getCtlDebugSupport().listVariables(user, runId, threadId, frameId, inspectRecords);
			VariableListing varList = new VariableListing();
			for (Variable var : vars.getGlobalVariables()) {
			  varList.getGlobalVariables().add(toVariable(var));
			}
			for (Variable var : vars.getLocalVariables()) {
			  varList.getLocalVariables().add(toVariable(var));
			}
			// Port numbers are list positions, so the second input record is named "$in.1"; this
			// name replaces the one set during record conversion.
			for (int port = 0; port < vars.getInputRecords().size(); port++) {
			  CompositeVariable recordVar = toRecordVariable(vars.getInputRecords().get(port));
			  recordVar.setName("$in." + port);
			  varList.getInputRecords().add(recordVar);
			}
      for (int port = 0; port < vars.getOutputRecords().size(); port++) {
        CompositeVariable recordVar = toRecordVariable(vars.getOutputRecords().get(port));
        recordVar.setName("$out." + port);
        varList.getOutputRecords().add(recordVar);
      }
			return varList;
		} catch (Exception ex) {
			throw new DebugFault(ExceptionUtils.getMessage(ex), null);
		}
	}

	/**
	 * Dispatches on the runtime class of the evaluation result; the first matching branch wins, so
	 * serialized records and fields are handled before the generic fallback.
	 */
	@Override
	public com.tordarel.server.api.debug.generated.model.Variable evaluateExpression(String sessionToken, String expression, long runId, long threadId, int frameId) throws DebugFault {
		try {
        User user = getServerFacade().getUser(sessionToken);
			Object result = getCtlDebugSupport().evaluateExpression(expression, user, runId, threadId, frameId);
      com.tordarel.server.api.debug.generated.model.Variable var = null;
			// A null result becomes a SimpleVariable flagged null with no type set.
			if (result == null) {
			  var = new SimpleVariable();
			  ((SimpleVariable)var).setNull(true);
			} else if (result instanceof SerializedDataRecord) {
			  var = toRecordVariable((SerializedDataRecord)result);
			} else if (result instanceof SerializedDataField) {
			  var = toFieldVariable((SerializedDataField)result);
			} else if (result instanceof List) {
			  // Lists and maps carry no declared type, so it is inferred from their contents (up
			  // to maxInspectedSize entries) and then drives the conversion.
			  var = convertValue(result, inferTypeOf(result));
			} else if (result instanceof Map) {
			  var = convertValue(result, inferTypeOf(result));
			} else if (result instanceof Variable) {
			  // Debugger Variable results keep their declared type through toVariable; their own
			  // name is then overwritten below.
			  var = toVariable((Variable) result);
			} else {
			  // Remaining values become simple variables typed from their Java class; an
			  // unsupported class makes inferType return unknown, whose name is used as the type.
			  var = new SimpleVariable();
			  ((SimpleVariable)var).setValue(toSerializableValue(result));
			  ((SimpleVariable)var).setType(inferTypeOf(result).name());
			}
			// Every branch ends here, so the result is always named "expression result", replacing
			// any name set during conversion.
			var.setName("expression result");
			return var;
		} catch (Exception ex) {
			throw new DebugFault(ExceptionUtils.getMessage(ex), null);
		}
	}
	
	/**
	 * Copies path, line, enabled flag, condition expression, hit count and value-change flag into
	 * a debugger breakpoint.
	 */
	private org.jetel.ctl.debug.Breakpoint toCtlBreakpoint(Breakpoint breakpoint) {
		org.jetel.ctl.debug.Breakpoint tmpBreakpoint = new org.jetel.ctl.debug.Breakpoint(breakpoint.getPath(), breakpoint.getLineNumber());
		tmpBreakpoint.setEnabled(breakpoint.isEnabled());
		tmpBreakpoint.setExpression(breakpoint.getExpression());
		tmpBreakpoint.setHitCount(breakpoint.getHitCount());
		tmpBreakpoint.setValueChange(breakpoint.isValueChange());
		return tmpBreakpoint;
	}

	/**
	 * Maps debugger run events to API events: graph started to StartEvent, job init to InitEvent,
	 * SimpleDebugRequest to TerminateEvent, BreakpointRequest to ThreadSuspensionEvent, StepEvent
	 * to ThreadResumeEvent, thread started/stopped to ThreadStartEvent/ThreadStopEvent, and
	 * condition errors to BreakpointConditionErrorEvent. The first matching instanceof branch
	 * wins, so a subclass of an earlier type is mapped by that earlier branch.
	 */
	private DebugEvent toDebugEvent(RunEvent runEvent) {
		if (runEvent instanceof GraphStartedEvent) {
		  GraphStartedEvent tmpEvent = (GraphStartedEvent) runEvent;
		  StartEvent startEvent = new StartEvent();
		  startEvent.setRunId(tmpEvent.getRunId());
		  return startEvent;
		} else if (runEvent instanceof JobInitEvent) {
      JobInitEvent tmpEvent = (JobInitEvent) runEvent;
      InitEvent initEvent = new InitEvent();
      initEvent.setRunId(tmpEvent.getRunId());
      return initEvent;
    } else if (runEvent instanceof SimpleDebugRequest) {
		  SimpleDebugRequest tmpEvent = (SimpleDebugRequest) runEvent;
		  TerminateEvent terminateEvent = new TerminateEvent();
		  terminateEvent.setRunId(tmpEvent.getRunId());
		  return terminateEvent;
		} else if (runEvent instanceof BreakpointRequest) {
		  BreakpointRequest tmpEvent = (BreakpointRequest) runEvent;
		  ThreadSuspensionEvent suspensionEvent = new ThreadSuspensionEvent();
		  suspensionEvent.setRunId(tmpEvent.getRunId());
		  // The event's session id serves as the thread id, matching the thread ids reported by
		  // getThreads.
		  suspensionEvent.setThreadId(tmpEvent.getSessionId());
		  // Location is filled only when the request carries a breakpoint; otherwise path and line
		  // stay unset.
		  if (tmpEvent.getBreakpoint() != null) {
		    suspensionEvent.setPath(tmpEvent.getBreakpoint().getSource());
		    suspensionEvent.setLineNumber(tmpEvent.getBreakpoint().getLine());
		  }
      // A command type means the suspension ended a step, mapped by toCommandType, which throws
      // for non-step commands; without one the suspension is reported as a breakpoint hit.
      if (tmpEvent.getCommandType() != null) {
        suspensionEvent.setFinishedStep(toCommandType(tmpEvent.getCommandType()));
      } else {
        suspensionEvent.setBreakpoint(true);
      }
		  return suspensionEvent;
		} else if (runEvent instanceof StepEvent) {
		  StepEvent tmpEvent = (StepEvent) runEvent;
		  ThreadResumeEvent resumeEvent = new ThreadResumeEvent();
		  resumeEvent.setRunId(tmpEvent.getRunId());
		  resumeEvent.setThreadId(tmpEvent.getSessionId());
		  // The stepping type is left unset when the resume was not caused by a step command.
		  if (tmpEvent.getCommandType() != null) {
		    resumeEvent.setSteppingType(toCommandType(tmpEvent.getCommandType()));
		  }
		  return resumeEvent;
		} else if (runEvent instanceof ThreadStartedEvent) {
      ThreadStartedEvent tmpEvent = (ThreadStartedEvent) runEvent;
      ThreadStartEvent threadStartEvent = new ThreadStartEvent();
      threadStartEvent.setRunId(tmpEvent.getRunId());
      threadStartEvent.setThreadId(tmpEvent.getSessionId());
      return threadStartEvent;
    } else if (runEvent instanceof ThreadStoppedEvent) {
      ThreadStoppedEvent tmpEvent = (ThreadStoppedEvent) runEvent;
      ThreadStopEvent threadGoneEvent = new ThreadStopEvent();
      threadGoneEvent.setRunId(tmpEvent.getRunId());
      threadGoneEvent.setThreadId(tmpEvent.getSessionId());
      return threadGoneEvent;
    }  else if (runEvent instanceof BreakpointConditionErrorJob) {
		  BreakpointConditionErrorJob tmpEvent = (BreakpointConditionErrorJob) runEvent;
		  BreakpointConditionErrorEvent breakpointErrorEvent = new BreakpointConditionErrorEvent();
		  // The reported breakpoint is rebuilt from line and source only, so it carries no
		  // condition, hit count or enabled flag.
		  breakpointErrorEvent.setRunId(runEvent.getRunId());
		  breakpointErrorEvent.setErroMessage(tmpEvent.getBreakpointConditionError().getErrorMessage());
		  Breakpoint breakpoint = new Breakpoint();
		  breakpoint.setLineNumber(tmpEvent.getBreakpointConditionError().getBreakpoint().getLine());
		  breakpoint.setPath(tmpEvent.getBreakpointConditionError().getBreakpoint().getSource());
		  breakpointErrorEvent.setBreakpoint(breakpoint);
		  return breakpointErrorEvent;
		} else {
		  // The exception propagates to takeDebugEvents, which turns it into a DebugFault for the
		  // whole batch.
		  throw new IllegalArgumentException("Unknown event type: " + runEvent);
		}
	}	
	
	/**
	 * Converts using the declared type with deep inference; an unknown declared type falls back to
	 * inference inside convert. Name and id are set afterwards so they override anything set
	 * during conversion.
	 */
	private com.tordarel.server.api.debug.generated.model.Variable toVariable(Variable var) {
	   com.tordarel.server.api.debug.generated.model.Variable variable = convert(var.getValue(), var.getType(), false);
	   variable.setName(var.getName());
	   variable.setId(var.getId());
	   return variable;
	}
	
	/**
	 * Deep inference: lists and maps up to maxInspectedSize entries are scanned for element types.
	 */
	private TLType inferTypeOf(Object value) {
	  return inferType(value, false);
	}
	  
  /**
   * Infers the TLType from a value and optionally inspects the size of
   * list/map to determine their element type.
   * @param shallow - do not inspect list/map to determine their element type (i.e. <list<unknown>>)
   */
  private TLType inferType(Object value, boolean shallow) {
	  // For lists the first element fixes the element type and each later element must have the
	  // same type name. For example two Integers then a String: the third type name differs, so
	  // the result is list<unknown>. An empty list never enters the loop and also yields
	  // list<unknown>.
	  try {
  	  if (value instanceof List) {
  	    TLType elemType = TLType.UNKNOWN;
  	    // Shallow mode and oversized lists skip scanning and keep the unknown element type.
  	    if (!shallow && ((List<?>)value).size() <= maxInspectedSize) {
            // derive the element type
    	    for (Object element : (List<?>)value) {
    	      TLType type = inferType(element, shallow);
    	      // && binds tighter than ||: the check fails on an element of unknown type, or on one
    	      // whose type name differs from an already set element type.
    	      if (type.isUnknown() || !elemType.isUnknown() && !elemType.name().equals(type.name())) {
    	        // incompatible element types: use unknown
    	        elemType = TLType.UNKNOWN;
    	        break;
    	      }
    	      elemType = type;
    	    }
  	    }
	      return TLType.TLTypeList.createList(elemType);
  	  } else if (value instanceof Map) {
          // Keys and values are checked per entry in the same way as list elements; a mismatch in
          // either resets both key and value types to unknown, so a map never ends up half-typed.
          TLType keyType = TLType.UNKNOWN;
          TLType valueType = TLType.UNKNOWN;
          if (!shallow && ((Map<?,?>)value).size() <= maxInspectedSize) {
              // derive key and value types
        	  for (Map.Entry<?,?> entry : ((Map<?,?>)value).entrySet()) {
        		  TLType type = inferType(entry.getKey(), shallow);
        		  if (type.isUnknown() || !keyType.isUnknown() && !keyType.name().equals(type.name())) {
        			  // incompatible types: use unknown
        			  keyType = TLType.UNKNOWN;
        			  valueType = TLType.UNKNOWN;
        			  break;
        		  }
        		  keyType = type;
        		  type = inferType(entry.getValue(), shallow);
        		  if (type.isUnknown() || !valueType.isUnknown() && !valueType.name().equals(type.name())) {
        			  // incompatible types: use unknown
        			  keyType = TLType.UNKNOWN;
        			  valueType = TLType.UNKNOWN;
        			  break;
        		  }
        		  valueType = type;
        	  }
          }
          return TLType.TLTypeMap.createMap(keyType, valueType);
  	  } else if (value instanceof SerializedDataRecord) {
  	    // Serialized wrappers are unwrapped and their content inferred, so a serialized record
  	    // gets the same record type as the bare record.
  	    return inferTypeOf(((SerializedDataRecord)value).getDataRecord());
  	  } else if (value instanceof DataRecord) {
  	    return TLType.TLTypeRecord.forRecord(((DataRecord)value).getMetadata());
  	  } else if (value instanceof SerializedDataField) {
  	    return inferTypeOf(((SerializedDataField)value).getDataField());
  	  } else if (value instanceof DataField) {
  	    // A field's type comes from its metadata, not from the value it currently holds.
  	    return TLTypePrimitive.fromCloverType(((DataField)value).getMetadata());
  	  } else if (value != null) {
  	    return TLType.fromJavaType(value.getClass());
  	  } else {
  	    return TLType.UNKNOWN;
  	  }
	  } catch (IllegalArgumentException ignore) {
	      return TLType.UNKNOWN;
	  }
	}
	
	/**
	 * Only serialized records bring an id; a plain DataRecord gets none, and anything else, null
	 * included, becomes a null record variable named after the expected type.
	 */
	private CompositeVariable toCompositeVariable(Object value, TLType.TLTypeRecord expectedType) {
	  if (value instanceof SerializedDataRecord) {
	    SerializedDataRecord record = (SerializedDataRecord)value;
	    CompositeVariable variable = recordToVariable(record.getDataRecord(), expectedType);
	    variable.setId(record.getId());
	    return variable;
    } else if (value instanceof DataRecord) {
      return recordToVariable((DataRecord)value, expectedType);
	  } else {
      CompositeVariable variable = new CompositeVariable();
      variable.setCompositeType(CompositeVariableType.RECORD);
      variable.setType(expectedType.name());
      variable.setNull(true);
      return variable;
	  }
	}
	
	/**
	 * The record type is derived from the record's own metadata, so no declared type is needed.
	 */
	private CompositeVariable toRecordVariable(SerializedDataRecord record) {
    DataRecord dataRecord = record.getDataRecord();
    TLType.TLTypeRecord recordType = TLType.TLTypeRecord.forRecord(dataRecord.getMetadata());
    CompositeVariable variable = recordToVariable(dataRecord, recordType);
    variable.setId(record.getId());
    return variable;
	}
	
	/**
	 * Produces one child per field in field-index order; fieldToVariable returns null for an
	 * unhandled container type, which leaves a null slot in the array.
	 */
	private CompositeVariable recordToVariable(DataRecord value, TLType.TLTypeRecord expectedType) {
	  CompositeVariable vars = new CompositeVariable();
	  vars.setType(expectedType.name());
    vars.setCompositeType(CompositeVariableType.RECORD);
	  com.tordarel.server.api.debug.generated.model.Variable[] fieldVars = new com.tordarel.server.api.debug.generated.model.Variable[value.getNumFields()];
	  for (int i = 0; i < fieldVars.length; i++) {
	    fieldVars[i] = fieldToVariable(value.getField(i));
	  }
	  vars.setValue(fieldVars);
	  return vars;
	}
	
	private com.tordarel.server.api.debug.generated.model.Variable toFieldVariable(SerializedDataField serializedField) {
	  return fieldToVariable(serializedField.getDataField());
	}

	/**
	 * Dispatches on the field's container type: single variant fields become composite variant
	 * variables, other single fields simple ones, lists and maps composite ones; any other
	 * container type yields null.
	 */
	private com.tordarel.server.api.debug.generated.model.Variable fieldToVariable(DataField field) {
	  switch (field.getMetadata().getContainerType()) {
	  case SINGLE:
      if (field.getMetadata().getDataType() == DataFieldType.VARIANT) {
	        return variantToVariable((VariantDataField)field);
      } else {
        return toSimpleVariable(field.getValue(), field.getMetadata());
      }
	  case LIST:
	    return listToVariable((ListDataField)field);
	  case MAP:
	    return mapToVariable((MapDataField)field);
	  default:
	    return null;
	  }
	}
	
	/**
	 * Type, name, format and locale all come from the field metadata. Date variables get the
	 * server default time zone unless a DATE field declares a non-blank zone of its own; decimal
	 * variables of DECIMAL fields get length and scale from the field properties.
	 */
	private SimpleVariable toSimpleVariable(Object value, DataFieldMetadata metadata) {
	  TLType type = TLTypePrimitive.fromCloverType(metadata);
	  SimpleVariable variable = createSimpleVariable(value, type);
	  variable.setName(metadata.getName());
	  variable.setFormat(metadata.getFormat());
	  variable.setLocale(metadata.getLocaleStr());
	  // createSimpleVariable creates a DateVariable only for date types, so this branch runs only
	  // for those.
	  if (variable instanceof DateVariable) {
	    String timezone = MiscUtils.getDefaultTimeZone(); // default value
	    if (metadata.getDataType() == DataFieldType.DATE) {
	      String metadataTZ = metadata.getTimeZoneStr();
		      if (!UnicodeBlanks.isBlank(metadataTZ)) {
	        timezone = metadataTZ; // explicit time-zone
		      }
		    }
	    ((DateVariable)variable).setTimeZone(timezone);
	  } else if (variable instanceof DecimalVariable && metadata.getDataType() == DataFieldType.DECIMAL) {
    	DecimalVariable decimal = (DecimalVariable) variable;
    	decimal.setLength(metadata.getFieldProperties().getIntProperty("length"));
    	decimal.setScale(metadata.getFieldProperties().getIntProperty("scale"));
      }
	  return variable;
	}

	/**
	 * A null list is flagged null; otherwise each element is converted with the list field's
	 * metadata and renamed "[0]", "[1]" and so on, replacing the field name set by
	 * toSimpleVariable.
	 */
	private CompositeVariable listToVariable(ListDataField field) {
	  TLType type = TLTypePrimitive.fromCloverType(field.getMetadata());
	  CompositeVariable variable = new CompositeVariable();
	  variable.setCompositeType(CompositeVariableType.LIST);
	  variable.setName(field.getMetadata().getName());
	  variable.setType(typeName(type));
	  List<?> value = field.getValue();
	  if (value == null) {
		  variable.setNull(true);
	  } else {
		  com.tordarel.server.api.debug.generated.model.Variable[] fieldVars = new com.tordarel.server.api.debug.generated.model.Variable[value.size()];
		  for (int i = 0; i < fieldVars.length; i++) {
		    fieldVars[i] = toSimpleVariable(value.get(i), field.getMetadata());
		    fieldVars[i].setName("[" + i + "]");
		  }
		  variable.setValue(fieldVars);
	  }
	  
	  return variable;
	}

	/**
	 * toVariantVariable always builds a CompositeVariable, so the cast holds; the field name is
	 * set after conversion.
	 */
	private CompositeVariable variantToVariable(VariantDataField field) {
    TLType type = TLTypePrimitive.fromCloverType(field.getMetadata());
    CompositeVariable variable = (CompositeVariable)toVariantVariable(field.getValue(), type);
    variable.setName(field.getMetadata().getName());
    return variable;
	}
	
	private com.tordarel.server.api.debug.generated.model.Variable convertValue(Object value, TLType type) {
	  return convert(value, type, false);
	}
	
	/**
	 * An unknown type is inferred from the value with the same shallow flag, then dispatched to
	 * list, map, record, variant or simple conversion. Void or still-unknown types give a
	 * SimpleVariable with only its type name, neither valued nor flagged null; any other type
	 * throws IllegalArgumentException.
	 */
	private com.tordarel.server.api.debug.generated.model.Variable convert(Object value, TLType type, boolean shallow) {
	  if (type.isUnknown()) {
	    // no type information: try to infer it from the value
	    type = inferType(value, shallow);
	  }
	  if (type.isList()) {
	    return convertList(value, (TLTypeList)type, shallow);
	  } else if (type.isMap()) {
		  return convertMap(value, (TLTypeMap)type, shallow);
	  } else if (type.isRecord()) {
	    return toCompositeVariable(value, (TLTypeRecord)type);
	  } else if (type.isVariant()) {
	    return toVariantVariable(value, type);
	  } else if (type.isPrimitive() || type.isByteArray()) {
	    return createSimpleVariable(value, type);
	  } else if (type.isVoid() || type.isUnknown()) {
	    SimpleVariable variable = new SimpleVariable();
	    variable.setType(typeName(type));
	    return variable;    
	  } else {
	    throw new IllegalArgumentException("Unconvertible variable type: " + type + ", value: " + value);
	  }
	}
	  
	/**
	 * A value that is not a List, null included, gives a null list variable. Each element is
	 * converted with the declared element type; when that is unknown, convert infers each element
	 * on its own, so [1, "a"] as list<unknown> yields one integer-typed and one string-typed
	 * child.
	 */
	private CompositeVariable convertList(Object value, TLType.TLTypeList expectedType, boolean shallow) {
	  CompositeVariable variable = new CompositeVariable();
	  variable.setType(typeName(expectedType));
	  variable.setCompositeType(CompositeVariableType.LIST);
	  if (value instanceof List) {
	    List<?> list = (List<?>)value;
	    com.tordarel.server.api.debug.generated.model.Variable[] fieldVars = new com.tordarel.server.api.debug.generated.model.Variable[list.size()];
	    for (int i = 0; i < list.size(); i++) {
	      fieldVars[i] = convert(list.get(i), expectedType.getElementType(), shallow);
	      fieldVars[i].setName("[" + i + "]");
	    }
	    variable.setValue(fieldVars);
	  } else {
	    variable.setNull(true);
	  }
	  return variable;
	}
	
	/**
	 * Entries follow the map's own iteration order; each becomes a MAP_ENTRY variable named
	 * "entry" with exactly two children, "key" and "value", converted with the declared key and
	 * value types.
	 */
	private CompositeVariable convertMap(Object value, TLType.TLTypeMap expectedType, boolean shallow) {
	  CompositeVariable variable = new CompositeVariable();
	  variable.setType(typeName(expectedType));
	  variable.setCompositeType(CompositeVariableType.MAP);
	  if (value instanceof Map) {
		  Map<?,?> map = (Map<?,?>)value;
		  int index = 0;
		  CompositeVariable[] entryVars = new CompositeVariable[map.size()];
		  for (Map.Entry<?,?> entry : map.entrySet()) {
			  CompositeVariable entryVariable = new CompositeVariable();
			  entryVariable.setCompositeType(CompositeVariableType.MAP_ENTRY);
			  entryVariable.setName("entry");
			  com.tordarel.server.api.debug.generated.model.Variable keyVar = convert(entry.getKey(), expectedType.getKeyType(), shallow);
			  keyVar.setName("key");
			  com.tordarel.server.api.debug.generated.model.Variable valueVar = convert(entry.getValue(), expectedType.getValueType(), shallow);
			  valueVar.setName("value");
			  entryVariable.setValue(new com.tordarel.server.api.debug.generated.model.Variable[]{keyVar, valueVar});
			  entryVars[index++] = entryVariable;
		  }
		  variable.setValue(entryVars);
	  } else {
		  variable.setNull(true);
	  }
	  return variable;
	}
	
	/**
	 * The inner value is inferred and converted shallowly, so collections inside a variant are
	 * never scanned. For example a variant holding a list of integers shows an inner "list" whose
	 * children are each typed one by one.
	 */
	private com.tordarel.server.api.debug.generated.model.Variable toVariantVariable(Object value, TLType type) {
	  CompositeVariable variable = new CompositeVariable();
	  variable.setType(typeName(type));
	  variable.setCompositeType(CompositeVariableType.VARIANT);
	  // convert the inner value
	  com.tordarel.server.api.debug.generated.model.Variable valueVariable = convert(value, inferType(value, true), true);
	  valueVariable.setName("value");
	  variable.setValue(new com.tordarel.server.api.debug.generated.model.Variable[]{valueVariable});
	  return variable;
	}
	  
	/**
	 * Hides unknown type arguments: list<unknown> becomes "list", and any map with an unknown key
	 * type becomes "map" whatever its value type; every other type uses its own name.
	 */
	private String typeName(TLType type) {
	  if (type.isList() && ((TLTypeList)type).getElementType().isUnknown()) {
      // list<unknown> -> list
      return "list";
	  } else if (type.isMap() && ((TLTypeMap)type).getKeyType().isUnknown()) {
      // map<unknown, ...> -> map
      return "map";
	  } else {
    return type.name();
	  }
	}
	
	/**
	 * Keys are converted with the field's declared key type, while values go through
	 * toSimpleVariable with the field metadata; the value's metadata name is then replaced by
	 * "value". A null map is flagged null instead of getting entries.
	 */
	private CompositeVariable mapToVariable(MapDataField field) {
    TLType.TLTypeMap type = (TLTypeMap)TLTypePrimitive.fromCloverType(field.getMetadata());
    CompositeVariable variable = new CompositeVariable();
    variable.setType(type.name());
    variable.setName(field.getMetadata().getName());
    variable.setCompositeType(CompositeVariableType.MAP);
    Map<?,?> value = field.getValue();
    if (value != null) {
		int index = 0;
		CompositeVariable[] entryVars = new CompositeVariable[value.size()];
	    for (Map.Entry<?,?> entry : value.entrySet()) {
	    	CompositeVariable entryVariable = new CompositeVariable();
	    	entryVariable.setCompositeType(CompositeVariableType.MAP_ENTRY);
	    	entryVariable.setName("entry");
	    	com.tordarel.server.api.debug.generated.model.Variable keyVar = convertValue(entry.getKey(), type.getKeyType());
	    	keyVar.setName("key");
	    	com.tordarel.server.api.debug.generated.model.Variable valueVar = toSimpleVariable(entry.getValue(), field.getMetadata());
	    	valueVar.setName("value");
	    	entryVariable.setValue(new com.tordarel.server.api.debug.generated.model.Variable[]{keyVar, valueVar});
	    	entryVars[index++] = entryVariable;
	    }
	    variable.setValue(entryVars);
    } else {
    	variable.setNull(true);
    }
    return variable;
  }
	
	/**
	 * Picks DateVariable or DecimalVariable by type so the callers can attach zone, length and
	 * scale; a value that serializes to null is flagged null rather than stored.
	 */
	private SimpleVariable createSimpleVariable(Object value, TLType type) {
	    SimpleVariable variable;
	    if (type.isDate()) {
	      variable = new DateVariable();
	    } else if (type.isDecimal()) {
	      variable = new DecimalVariable();
	    } else {
	      variable = new SimpleVariable();
	    }
	    variable.setType(typeName(type));
	    Object simpleValue = toSerializableValue(value);
	    if (simpleValue == null) {
	      variable.setNull(true);
	    } else {
	      variable.setValue(simpleValue);
	    }
	    return variable;
	}
	  
	/**
	 * Makes values fit for the SOAP response: strings holding XML-illegal control characters get a
	 * sanitized copy, any java.util.Date becomes an XMLGregorianCalendar built from a
	 * GregorianCalendar in the JVM default zone, Decimal becomes BigDecimal, and everything else
	 * is returned unchanged.
	 */
	private Object toSerializableValue(Object value) {
	  if (value instanceof CharSequence) {
		CharSequence charSequence = (CharSequence) value;
	    if (containsInvalidChar(charSequence)) {
	      return sanitize(charSequence);
	    } else {
	      return charSequence.toString();
	    }
	  } else if (value instanceof Date) {
	    Date date = (Date)value; // includes sql extensions of java.util.Date 
	    GregorianCalendar cal = new GregorianCalendar();
	    cal.setTimeInMillis(date.getTime());
	    return datatypeFactory.newXMLGregorianCalendar(cal);
	  } else if (value instanceof Decimal) {
	    return ((Decimal)value).getBigDecimal();
	  } else {
	    return value;
	  }
	}

	/**
	 * Scans first so that the common case with no illegal characters needs no copy.
	 */
	private boolean containsInvalidChar(CharSequence sequence) {
	  int length = sequence.length();
	  for (int i = 0; i < length; i++) {
	    if (isInvalidChar(sequence.charAt(i))) {
	      return true;
	    }
	  }
	  return false;
	}

	private boolean isInvalidChar(char c) {
	  // A non-negative binarySearch result means the char is in the sorted table of illegal
	  // control characters.
	  return Arrays.binarySearch(invalidXmlChars, c) >= 0;
	}

	private String sanitize(CharSequence sequence) {
	  StringBuilder tmp = new StringBuilder(sequence.length());
	  int length = sequence.length();
	  for (int i = 0; i < length; i++) {
	    char c = sequence.charAt(i);
	    tmp.append(isInvalidChar(c) ? '?' : c);
	  }
	  return tmp.toString();
	}

	/**
	 * Translates the debugger's command type into the API step type; any non-step command throws
	 * IllegalArgumentException.
	 */
	private StepType toCommandType(CommandType commandType) {
      switch (commandType) {
      case STEP_IN:
        return StepType.STEP_INTO;
      case STEP_OUT:
        return StepType.STEP_OUT;
      case STEP_OVER:
        return StepType.STEP_OVER;
      default:
        throw new IllegalArgumentException("Not a step type: " + commandType);
      }
	}
	
	/**
	 * Reverse of toCommandType, used for the step requests sent by stepThread.
	 */
	private CommandType toStepType(StepType commandType) {
      switch (commandType) {
      case STEP_INTO:
        return CommandType.STEP_IN;
      case STEP_OUT:
        return CommandType.STEP_OUT;
      case STEP_OVER:
        return CommandType.STEP_OVER;
      default:
        throw new IllegalArgumentException("Unknown step type: " + commandType);
      }
	}

	/**
	 * Looked up on every call rather than cached, through the request-bound application context.
	 */
	private JobDebugService getCtlDebugSupport() {
		return getBean("ctlDebugSupport", JobDebugService.class);
	}

	private ServerFacade getServerFacade() {
		return getBean("serverFacade", ServerFacade.class);
	}

	private <T> T getBean(String name, Class<T> clazz) {
		// getRequiredWebApplicationContext throws IllegalStateException when no Spring web context
		// is registered on the servlet context; the public operations turn that into a DebugFault.
		WebApplicationContext applicationContext =
				WebApplicationContextUtils.getRequiredWebApplicationContext((ServletContext) webServiceContext.getMessageContext().get(MessageContext.SERVLET_CONTEXT));
		return applicationContext.getBean(name, clazz);
	}

}
