package com.tordarel.server.execution;

import com.tordarel.server.authority.ServerAuthorityProxy;
import com.tordarel.server.authority.TransformationJob;
import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.resp.InputStreamHandler;
import com.tordarel.server.job.execution.AbstractJobLifeCycle;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.security.SecurityService;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.TransformationGraphXMLReaderWriter;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.util.file.FileUtils;
import org.jetel.util.file.SandboxUrlUtils;

public class TransformationGraphLoader {
	
	private static final Logger LOG = Logger.getLogger(TransformationGraphLoader.class);
	
	private SandboxManager2 sandboxManager;
	private SecurityService security;
	private ExecutionHelper executionHelper;

	/**
	 * Loads a graph from the job file so that it is ready for running.
	 * A GraphRuntimeContext is created for the job, and the metadata propagation
	 * is set to true if the graph is not executed on a worker node.
	 * If the execution command carries a forced graph, that graph is used instead of the job file.
	 * 
	 * @param job the TransformationJob instance to be executed
	 * @param handler job life cycle used to decide whether the job is executed on a worker
	 * @return the initialized TransformationGraph (does not run).
	 */
	public TransformationGraph loadExecutionGraph(TransformationJob job, AbstractJobLifeCycle handler) {
		
    	GraphExecutionCommand graphExecutionCommand = job.getGraphExecutionCommand();
    	Sandbox sandbox = job.getSandbox();
    	
		// This first context is only used for reading the job file; a second context is built
		// after the graph is attached to the job.
		GraphRuntimeContext context = executionHelper.createGraphRuntimeContext(job);
		
		job.setRuntimeContext(context);

		// if the graph has been forced set by command, use it
		TransformationGraph graph = graphExecutionCommand.getForcedGraph();
		
		// otherwise read graph from the job file
		if (graph == null) {
			// metadata propagation is needed, unless we are running on a worker
			context.setMetadataPropagation(! handler.isWorkerExecution(job));
			graph = readGraph(sandbox, graphExecutionCommand.getJobFile(), context);
		}

		// initialize dictionary if the graph is not initialized yet
		if (!graph.isInitialized()) {
			try {
				graph.getDictionary().init();
			} catch (Exception e) {
				LOG.warn("Dictionary initialization failed", e);
			}
		}

		// The graph has to be set on the job before the second context is created, because that
		// context is built from the job.
		job.setGraph(graph);

		GraphRuntimeContext initialContext = executionHelper.createGraphRuntimeContext(job);
		
		job.setRuntimeContext(initialContext);
		
		// if we are not running on a worker and the graph has been loaded without metadata propagation
		// and was not forced by the command, we have to reread it with metadata propagation
		if ( ! initialContext.isWorkerExecution() && ! graph.getRuntimeContext().isMetadataPropagation() && graphExecutionCommand.getForcedGraph() == null) {
			initialContext.setMetadataPropagation(true);
			// The second read replaces the graph on the job as well, so the job and the returned
			// graph always match.
			graph = readGraph(sandbox, graphExecutionCommand.getJobFile(), initialContext);
			job.setGraph(graph);
		}
		
		// The context from the second round is attached whether or not the graph was reread.
		graph.setInitialRuntimeContext(initialContext);
		
		return graph;
	}
	
	/**
	 * Loads a graph from the given file.
	 * Similar to {@link #loadExecutionGraph(TransformationJob, AbstractJobLifeCycle)}.
	 */
	public TransformationGraph loadGraph(Sandbox sandbox, String jobFile, GraphRuntimeContext parentContext) {
		// The parent context is used only for parsing; the initial runtime context is built afresh
		// from sandbox, file and the parsed graph.
		TransformationGraph result = readGraph(sandbox, jobFile, parentContext);

		result.setInitialRuntimeContext(executionHelper.createGraphRuntimeContext(sandbox, jobFile, result));
		
		return result;
	}
	
	/**
	 * Same purpose as {@link #loadGraph(Sandbox, String, GraphRuntimeContext)} but uses given file content.
	 * @param jobFile  full path to a transformation graph (sandbox://graph.grf)
	 * @param fileContent  when null, graph file is read from the server's sandbox
	 */
	public TransformationGraph loadGraphFromContent(Sandbox sandbox, String jobFile, GraphRuntimeContext parentContext, String fileContent) {
		TransformationGraph result;
		
		if (fileContent != null) {
			try {
				// The content is parsed directly with the parent context, and the job file is not
				// read from the sandbox.
				result = new TransformationGraphXMLReaderWriter(parentContext).read(fileContent);
			} catch (Exception e) {
				throw new CloverServerException("Tranformation graph cannot be created from the given file content, corresponding job URL: " + parentContext.getJobUrl(), e);
			}
	
			result.setInitialRuntimeContext(executionHelper.createGraphRuntimeContext(sandbox, jobFile, result));
			
		} else {
			// creating graph from the file on the server Sandbox 
			result = loadGraph(sandbox, jobFile, parentContext);
		}

		return result;
	}
	
	/**
	 * Loads graph interface from a file.
	 */
	public TransformationGraph loadGraphInterface(Sandbox sandbox, String jobFile, GraphRuntimeContext parentRuntimeContext) {
		// Works on a copy so that the interface-only and no-propagation flags do not reach the
		// caller's context.
		GraphRuntimeContext context = parentRuntimeContext.createCopy();
		context.setOnlyGraphInterfaceFactorization(true);
		context.setMetadataPropagation(false);
		
		return readGraph(sandbox, jobFile, context);
	}
	
	/**
	 * Loads without metadata propagation, with the given user set on the context's authority
	 * proxy.
	 */
	public TransformationGraph loadGraphForUser(User user, Sandbox sandbox, String jobFile) {
		GraphRuntimeContext context = executionHelper.createGraphRuntimeContext(sandbox, jobFile);
		context.setMetadataPropagation(false);
		
		return loadGraphAsUser(user, sandbox, jobFile, context);
	}
	
	public TransformationGraph loadGraphAsUser(User user, Sandbox sandbox, String jobFile, GraphRuntimeContext context) {
		// Expects the context's authority proxy to be a ServerAuthorityProxy; any other type fails
		// this cast.
		ServerAuthorityProxy serverAuthorityProxy = (ServerAuthorityProxy) context.getAuthorityProxy();
		serverAuthorityProxy.setUser(user);
		
		return loadGraph(sandbox, jobFile, context);
	}
		
    /**
     * Reads in a Transformation graph from a given file using current context.
     */
    private TransformationGraph readGraph(Sandbox sandbox, String jobFile, GraphRuntimeContext parentContext) {
    	InputStreamHandler ish = null;
		try {
			// The file is always fetched as the system user, whatever user the context carries.
			ish = sandboxManager.getFileContent(security.getSystemUser(), sandbox.getCode(), jobFile);
			
			return TransformationGraphXMLReaderWriter.loadGraph(ish.getInputStream(), parentContext);
	    	
		} catch (Exception e) {
            throw new CloverServerException("Error loading job file: " + SandboxUrlUtils.getSandboxPath(sandbox.getCode(), jobFile), e);
		} finally {
			if (ish != null) {
				try {
					// Closing failures are only logged, so they never hide the result or the
					// exception from the try block.
					FileUtils.close(ish.getInputStream());
				} catch (Exception e) {
		            LOG.warn("Error closing graph file: " + SandboxUrlUtils.getSandboxPath(sandbox.getCode(), jobFile), e);
				}
			}
		}
    }
    
	
	/**
	 * Accepts null, and a failure while freeing is only logged and not thrown.
	 */
	public void freeGraph(TransformationGraph graph) {
		if (graph != null) {
			try {
				graph.free();
			} catch (Exception e) {
				LOG.warn("Error releasing graph instance.", e);
			}
		}
	}
	
	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}
	
	@Resource
	public void setSandboxManager(SandboxManager2 sandboxManager) {
		this.sandboxManager = sandboxManager;
	}
	
	@Resource
	public void setExecutionHelper(ExecutionHelper executionHelper) {
		this.executionHelper = executionHelper;
	}

}
