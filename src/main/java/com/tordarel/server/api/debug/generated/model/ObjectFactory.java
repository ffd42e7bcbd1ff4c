package com.tordarel.server.api.debug.generated.model;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.tordarel.server.api.debug.generated.model package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. Abstract types (Variable, DebugEvent) have no factory method; their
 * subclasses are reached through the factory methods below and through XmlSeeAlso.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.tordarel.server.api.debug.generated.model
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Breakpoint }
     * 
     */
    public Breakpoint createBreakpoint() {
        // A context built from the package name starts from this registry, so each concrete model
        // class gets a create method here. The abstract Variable and DebugEvent get none.
        return new Breakpoint();
    }

    /**
     * Create an instance of {@link Thread }
     * 
     */
    public Thread createThread() {
        // Thread is this package's model class, which shadows java.lang.Thread throughout the
        // package.
        return new Thread();
    }

    /**
     * Create an instance of {@link StackFrame }
     * 
     */
    public StackFrame createStackFrame() {
        return new StackFrame();
    }

    /**
     * Create an instance of {@link SimpleVariable }
     * 
     */
    public SimpleVariable createSimpleVariable() {
        // Unlike the abstract Variable, SimpleVariable is concrete, so it has its own factory
        // method next to its subclasses DateVariable and DecimalVariable.
        return new SimpleVariable();
    }

    /**
     * Create an instance of {@link DateVariable }
     * 
     */
    public DateVariable createDateVariable() {
        return new DateVariable();
    }

    /**
     * Create an instance of {@link DecimalVariable }
     * 
     */
    public DecimalVariable createDecimalVariable() {
        return new DecimalVariable();
    }

    /**
     * Create an instance of {@link CompositeVariable }
     * 
     */
    public CompositeVariable createCompositeVariable() {
        // CompositeVariable is created empty, with a null child array and the null flag false.
        return new CompositeVariable();
    }

    /**
     * Create an instance of {@link StartEvent }
     * 
     */
    public StartEvent createStartEvent() {
        return new StartEvent();
    }

    /**
     * Create an instance of {@link InitEvent }
     * 
     */
    public InitEvent createInitEvent() {
        return new InitEvent();
    }

    /**
     * Create an instance of {@link TerminateEvent }
     * 
     */
    public TerminateEvent createTerminateEvent() {
        return new TerminateEvent();
    }

    /**
     * Create an instance of {@link ThreadSuspensionEvent }
     * 
     */
    public ThreadSuspensionEvent createThreadSuspensionEvent() {
        return new ThreadSuspensionEvent();
    }

    /**
     * Create an instance of {@link ThreadResumeEvent }
     * 
     */
    public ThreadResumeEvent createThreadResumeEvent() {
        return new ThreadResumeEvent();
    }

    /**
     * Create an instance of {@link ThreadStartEvent }
     * 
     */
    public ThreadStartEvent createThreadStartEvent() {
        return new ThreadStartEvent();
    }

    /**
     * Create an instance of {@link ThreadStopEvent }
     * 
     */
    public ThreadStopEvent createThreadStopEvent() {
        return new ThreadStopEvent();
    }

    /**
     * Create an instance of {@link BreakpointConditionErrorEvent }
     * 
     */
    public BreakpointConditionErrorEvent createBreakpointConditionErrorEvent() {
        // The event methods cover every subtype listed in the XmlSeeAlso of DebugEvent; adding an
        // event means updating both places.
        return new BreakpointConditionErrorEvent();
    }

}
