/*
 * Carries out sandbox file operations for a run by delegating to an injected
 * SandboxOperationHandler. Every delegated call follows one pattern: register the placeholder
 * graph with ContextProvider, register the run's server authority proxy under "authorityProxy",
 * call the handler, and restore the earlier context in a finally block. Copy, move, delete, list,
 * create and write return nothing here; they wrap that pattern in a Callable and hand it to the
 * inherited submitRequest together with runId and a request id. Info, getFile, getSandboxMetadata
 * and read run it directly and return the handler's result. Writes pull their content over HTTP
 * from a URL taken from the running job's worker state and copy it into the handler's output
 * channel.
 */
package com.tordarel.server.worker;

import com.tordarel.server.commons.sandbox.SandboxSettings;
import com.tordarel.server.sandbox2.SandboxOperationHandler;
import com.tordarel.server.worker.commons.api.SandboxOperationHandlerApi;
import com.tordarel.server.worker.commons.utils.LoggingProxy;
import com.tordarel.server.worker.commons.utils.StreamingHttpClient;
import com.tordarel.server.worker.commons.utils.WrapExceptionProxy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.annotation.Resource;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetel.component.fileoperation.Info;
import org.jetel.component.fileoperation.SimpleInfo;
import org.jetel.component.fileoperation.SimpleParameters;
import org.jetel.component.fileoperation.SimpleParameters.CopyParameters;
import org.jetel.component.fileoperation.SimpleParameters.CreateParameters;
import org.jetel.component.fileoperation.SimpleParameters.DeleteParameters;
import org.jetel.component.fileoperation.SimpleParameters.FileParameters;
import org.jetel.component.fileoperation.SimpleParameters.InfoParameters;
import org.jetel.component.fileoperation.SimpleParameters.ListParameters;
import org.jetel.component.fileoperation.SimpleParameters.MoveParameters;
import org.jetel.component.fileoperation.SimpleParameters.ReadParameters;
import org.jetel.component.fileoperation.SimpleParameters.WriteParameters;
import org.jetel.component.fileoperation.SingleCloverURI;
import org.jetel.component.fileoperation.WritableContent;
import org.jetel.graph.ContextProvider;
import org.jetel.graph.ContextProvider.Context;
import org.jetel.graph.TransformationGraph;

public class SandboxOperationHandlerApiImpl extends WorkerAsyncProxyApiImpl implements SandboxOperationHandlerApi {

	private static Logger log = Logger.getLogger(SandboxOperationHandlerApiImpl.class);
	
	public static final String beanName = "sandboxOperationHandlerApiImpl";
	
	private SandboxOperationHandler sandboxOperationHandler;
	
	//needed to access ContextProvider
	private TransformationGraph dummyGraph = new TransformationGraph("dummy_graph_for_SandboxOperationHandlerApiImpl");
	
	/**
	 * Installs a {@link LoggingProxy} and a {@link WrapExceptionProxy} as wrappers of a given {@link SandboxOperationHandlerApi} implementation.
	 * @param instance {@link SandboxOperationHandlerApi} implementation to wrap with proxies
	 * @return proxied {@link SandboxOperationHandlerApi} instance
	 */
	public SandboxOperationHandlerApi installLoggingProxies(SandboxOperationHandlerApiImpl instance) {
		// Same nesting as the JMX API, plus an ApiProxyFactory layer directly around the instance,
		// inside the exception-wrapping proxy.
		return RestrictedWorkerProxy.createProxy(
					LoggingProxy.newInstance("SandboxOperationHandlerApi",
					WrapExceptionProxy.newInstance(
					ApiProxyFactory.createProxy(instance, SandboxOperationHandlerApi.class),
					SandboxOperationHandlerApi.class), SandboxOperationHandlerApi.class),
				SandboxOperationHandlerApi.class, workerManager);
	}

	@Override
	public void copy(final long runId, final int requestId, final SingleCloverURI source, final SingleCloverURI target,
			final CopyParameters parameters) {
		// The copy itself runs only when call() is invoked on this Callable, not during copy().
		submitRequest(runId, requestId, new Callable<SingleCloverURI>() {
			public SingleCloverURI doCopy() throws IOException {
				// registerGraph returns the context that was current before; the finally block
				// restores it even when the handler throws an IOException.
				Context oldContext = ContextProvider.registerGraph(dummyGraph);
				try {
					// Placed inside the try, so the context is restored even if
					// getServerAuthorityProxy fails.
					ContextProvider.registerParameter("authorityProxy", getServerAuthorityProxy(runId));
					return sandboxOperationHandler.copy(source, target, parameters);
				} finally {
					ContextProvider.unregister(oldContext);
				}
			}
			// call() only delegates; doCopy declares just IOException, while call() may throw any
			// Exception.
			@Override
			public SingleCloverURI call() throws Exception {
				return doCopy();
			}
		});
	}

	@Override
	public void move(final long runId, final int requestId, final SingleCloverURI source, final SingleCloverURI target,
			final MoveParameters parameters) {
		// Same deferred pattern as copy, calling the handler's move.
		submitRequest(runId, requestId, new Callable<SingleCloverURI>() {
			public SingleCloverURI doMove() throws IOException {
				Context oldContext = ContextProvider.registerGraph(dummyGraph);
				try {
					ContextProvider.registerParameter("authorityProxy", getServerAuthorityProxy(runId));
					return sandboxOperationHandler.move(source, target, parameters);
				} finally {
					ContextProvider.unregister(oldContext);
				}
			}
			@Override
			public SingleCloverURI call() throws Exception {
				return doMove();
			}
		});
	}

	@Override
	public void delete(final long runId, final int requestId, final SingleCloverURI uri, final DeleteParameters parameters) {
		// Same deferred pattern as copy, calling the handler's delete.
		submitRequest(runId, requestId, new Callable<SingleCloverURI>() {
			public SingleCloverURI doDelete() throws IOException {
				Context oldContext = ContextProvider.registerGraph(dummyGraph);
				try {
					ContextProvider.registerParameter("authorityProxy", getServerAuthorityProxy(runId));
					return sandboxOperationHandler.delete(uri, parameters);
				} finally {
					ContextProvider.unregister(oldContext);
				}
			}
			@Override
			public SingleCloverURI call() throws Exception {
				return doDelete();
			}
		});
	}

	@Override
	public void list(final long runId, final int requestId, final SingleCloverURI uri, final ListParameters parameters) {
		// The result type here is a list of Info objects rather than a single URI.
		submitRequest(runId, requestId, new Callable<List<Info>>() {
			public List<Info> doList() throws IOException {
				Context oldContext = ContextProvider.registerGraph(dummyGraph);
				try {
					ContextProvider.registerParameter("authorityProxy", getServerAuthorityProxy(runId));
					// Each entry is copied into a SimpleInfo while the context is still
					// registered, so the returned list holds only SimpleInfo objects, whatever
					// Info type the handler produced; an empty listing gives an empty list.
					List<Info> infos = sandboxOperationHandler.list(uri, parameters);
					List<Info> result = new ArrayList<>(infos.size());
					for (Info info : infos) {
						result.add(new SimpleInfo(info));
					}
					return result;
				} finally {
					ContextProvider.unregister(oldContext);
				}
			}
			@Override
			public List<Info> call() throws Exception {
				return doList();
			}
		});
	}

	@Override
	public Info info(long runId, SingleCloverURI uri, InfoParameters parameters) throws IOException{
		Context oldContext = ContextProvider.registerGraph(dummyGraph);
		try {
			ContextProvider.registerParameter("authorityProxy", getServerAuthorityProxy(runId));
			Info info = sandboxOperationHandler.info(uri, parameters);
			// A null from the handler is returned as null instead of being wrapped in a
			// SimpleInfo.
			if (info == null) {
				return null;
			} else {
				return new SimpleInfo(info);
			}
		} finally {
			ContextProvider.unregister(oldContext);
		}
	}
	
	@Override
	public void create(final long runId, final int requestId, final SingleCloverURI uri, final CreateParameters parameters) {
		// Same deferred pattern as copy, calling the handler's create.
		submitRequest(runId, requestId, new Callable<SingleCloverURI>() {
			public SingleCloverURI doCreate() throws IOException {
				Context oldContext = ContextProvider.registerGraph(dummyGraph);
				try {
					ContextProvider.registerParameter("authorityProxy", getServerAuthorityProxy(runId));
					return sandboxOperationHandler.create(uri, parameters);
				} finally {
					ContextProvider.unregister(oldContext);
				}
			}
			@Override
			public SingleCloverURI call() throws Exception {
				return doCreate();
			}
		});
	}

	@Override
	public File getFile(long runId, SingleCloverURI uri, FileParameters parameters) throws IOException{
		Context oldContext = ContextProvider.registerGraph(dummyGraph);
		try {
			ContextProvider.registerParameter("authorityProxy", getServerAuthorityProxy(runId));
			// The handler's File is returned as is, without copying.
			return sandboxOperationHandler.getFile(uri, parameters);
		} finally {
			ContextProvider.unregister(oldContext);
		}
	}
	
	@Override
	public SandboxSettings getSandboxMetadata(long runId, String sandboxCode) throws IOException {
		Context oldContext = ContextProvider.registerGraph(dummyGraph);
		try {
			ContextProvider.registerParameter("authorityProxy", getServerAuthorityProxy(runId));
			// The sandbox code is resolved through the handler's resolveLocation, with the same
			// context and authority proxy set up as for file operations.
			return sandboxOperationHandler.resolveLocation(sandboxCode);
		} finally {
			ContextProvider.unregister(oldContext);
		}
	}

	/**
	 * The channel is opened while the context is registered, but the finally block has already
	 * restored the old context by the time the caller reads from it.
	 */
	public ReadableByteChannel read(long runId, SingleCloverURI uri, ReadParameters parameters) throws IOException{
		Context oldContext = ContextProvider.registerGraph(dummyGraph);
		try {
			ContextProvider.registerParameter("authorityProxy", getServerAuthorityProxy(runId));
			return sandboxOperationHandler.getInput(uri, parameters).read();
		} finally {
			ContextProvider.unregister(oldContext);
		}
	}

	@Override
	public void getOutputInvoked(final long runId, final int writeRequestId, final SingleCloverURI uri, final WriteParameters parameters, final boolean append) {
		// The write request id is used as the request id for submitRequest.
		submitRequest(runId, writeRequestId, new Callable<Void>() {
			public Void doGetOutput() {
				try {
					//get URL to download the file content from
					URL url = getRunningLocalJob(runId).getWorkerState().resolveUrl("fileOperationWrite");
					//request parameters
					Properties properties = new Properties();
					// Both ids travel as string properties, for example runId 42 is sent as "42"
					// and writeRequestId 7 as "7".
					properties.setProperty("runId", Long.toString(runId));
					properties.setProperty("writeRequestId", Integer.toString(writeRequestId));
					//wait for content
					try (InputStream inputStream = new StreamingHttpClient(url, properties).getInputStream();
							OutputStream outputStream = openOutput(runId, uri, parameters, append)) {
						//when content arrives, drain input stream to output
						IOUtils.copy(inputStream, outputStream);
					}
				} catch (Throwable e) {
					// Any failure in resolving the URL, opening either stream or copying is only
					// logged, so the Callable still ends normally and returns null.
					log.error("Downloading file content from worker failed.", e);
				}
				// Null is the only value a Callable of Void can return.
				return null;
			}
			@Override
			public Void call() throws Exception {
				return doGetOutput();
			}
		});
	}
	
	/**
	 * Opens the target stream used by the deferred write; the try-with-resources in the caller
	 * closes it after the copy.
	 */
	private OutputStream openOutput(long runId, SingleCloverURI uri, WriteParameters parameters, boolean append) throws IOException {
		Context oldContext = ContextProvider.registerGraph(dummyGraph);
		try {
			ContextProvider.registerParameter("authorityProxy", getServerAuthorityProxy(runId));
			WritableContent writableContent = sandboxOperationHandler.getOutput(uri, parameters);
			// With append true the handler's append() channel is used, so new bytes follow the
			// existing content; with false, write() is used. The context is restored before the
			// caller writes through the returned stream.
			return Channels.newOutputStream(append ? writableContent.append() : writableContent.write());
		} finally {
			ContextProvider.unregister(oldContext);
		}
	}
	
	/**
	 * Container injection point for the handler that every operation in this class delegates to.
	 */
	@Resource
	public void setSandboxOperationHandler(SandboxOperationHandler sandboxOperationHandler) {
		this.sandboxOperationHandler = sandboxOperationHandler;
	}
}
