/*
 * Builds ExecutionContext views from three kinds of input: a sandbox with a job file, a sandbox
 * with an already loaded graph, or a runtime environment. JobConfigService uses these views to
 * resolve property values. Sandbox-based contexts hold only sandbox, job file and an optional
 * graph, and return null for everything else. Environment-based contexts delegate to the
 * environment; when the environment is a TransformationJob, they also expose the job's graph and
 * graph execution command.
 */
package com.tordarel.server.authority;

import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;

import java.util.Objects;

import org.jetel.graph.TransformationGraph;

public class ExecutionContexts {

	/**
	 * The job file may be null, and the graph stays null, so JobConfigService reads graph
	 * properties for this context only if it loads the job file itself.
	 */
	public static ExecutionContext forSandbox(Sandbox sandbox, String jobFile) {
		Objects.requireNonNull(sandbox);
		return new SandboxContext(sandbox, jobFile, null);
	}
	
	public static ExecutionContext forGraph(Sandbox sandbox, String jobFile, TransformationGraph graph) {
		Objects.requireNonNull(sandbox);
		Objects.requireNonNull(graph);
		return new SandboxContext(sandbox, jobFile, graph);
	}
	
	/**
	 * A TransformationJob gets EventGraphContext, which adds the graph and graph command; any
	 * other environment gets EnvironmentContext, whose graph and graph command are null.
	 */
	public static ExecutionContext forEnvironment(IRuntimeEnvironment environment) {
		Objects.requireNonNull(environment);
		if (environment instanceof TransformationJob) {
			return new EventGraphContext((TransformationJob) environment);
		} else {
			return new EnvironmentContext(environment);
		}
	}
	
	private static class SandboxContext implements ExecutionContext {

		private final Sandbox sandbox;
		private final String jobFile;
		private final TransformationGraph graph;

		private SandboxContext(Sandbox sandbox, String jobFile, TransformationGraph graph) {
			this.sandbox = sandbox;
			this.jobFile = jobFile;
			this.graph = graph;
		}

		@Override
		public Sandbox getSandbox() {
			return sandbox;
		}

		@Override
		public String getJobFile() {
			return jobFile;
		}

		@Override
		public TransformationGraph getGraph() {
			return graph;
		}

		@Override
		public JobExecutionCommand getJobExecutionCommand() {
			return null;
		}

		@Override
		public GraphExecutionCommand getGraphExecutionCommand() {
			return null;
		}

		@Override
		public RunRecord getRunRecord() {
			return null;
		}

		@Override
		public TransformationJob getEventGraphRun() {
			return null;
		}

	}
	
	private static class EnvironmentContext implements ExecutionContext {
		
		protected final IRuntimeEnvironment environment;

		private EnvironmentContext(IRuntimeEnvironment environment) {
			this.environment = environment;
		}

		@Override
		public Sandbox getSandbox() {
			return environment.getSandbox();
		}

		/**
		 * The job file comes from the job execution command; with no command the context has no
		 * job file, and JobConfigService then skips graph loading.
		 */
		@Override
		public String getJobFile() {
			JobExecutionCommand command = environment.getJobExecutionCommand();
			return command != null ? command.getJobFile() : null;
		}

		@Override
		public TransformationGraph getGraph() {
			return null;
		}

		@Override
		public JobExecutionCommand getJobExecutionCommand() {
			return environment.getJobExecutionCommand();
		}

		@Override
		public GraphExecutionCommand getGraphExecutionCommand() {
			return null;
		}

		@Override
		public RunRecord getRunRecord() {
			return environment.getRunRecord();
		}

		@Override
		public TransformationJob getEventGraphRun() {
			return null;
		}

	}
	
	/**
	 * The environment is a TransformationJob by construction, so the cast in getEventGraphRun
	 * cannot fail and the other overrides rely on it.
	 */
	private static class EventGraphContext extends EnvironmentContext {
		
		private EventGraphContext(TransformationJob job) {
			super(job);
		}

		@Override
		public TransformationGraph getGraph() {
			return getEventGraphRun().getGraph();
		}
		
		@Override
		public GraphExecutionCommand getGraphExecutionCommand() {
			return getEventGraphRun().getGraphExecutionCommand();
		}

		@Override
		public TransformationJob getEventGraphRun() {
			return (TransformationJob) environment;
		}

	}
	
}
