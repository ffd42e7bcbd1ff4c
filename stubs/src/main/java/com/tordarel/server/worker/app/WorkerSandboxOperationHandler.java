/*
 * Stand-in for the worker program's handler of file operations on sandbox URLs
 * (sandbox://code/path): the sandboxes belong to the server, so copy, move, delete, list, create,
 * info and the local file of a sandbox URL are asked of the server's SandboxOperationHandlerApi
 * on behalf of the run the calling thread works for; reading and writing use the local file the
 * server gives for the URL (the worker runs on the server's machine).
 */
package com.tordarel.server.worker.app;

import com.tordarel.server.worker.commons.api.SandboxOperationHandlerApi;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeoutException;
import java.util.function.IntConsumer;

import org.jetel.component.fileoperation.FileManager;
import org.jetel.component.fileoperation.IOperationHandler;
import org.jetel.component.fileoperation.Info;
import org.jetel.component.fileoperation.Operation;
import org.jetel.component.fileoperation.ReadableContent;
import org.jetel.component.fileoperation.SimpleParameters.CopyParameters;
import org.jetel.component.fileoperation.SimpleParameters.CreateParameters;
import org.jetel.component.fileoperation.SimpleParameters.DeleteParameters;
import org.jetel.component.fileoperation.SimpleParameters.FileParameters;
import org.jetel.component.fileoperation.SimpleParameters.InfoParameters;
import org.jetel.component.fileoperation.SimpleParameters.ListParameters;
import org.jetel.component.fileoperation.SimpleParameters.MoveParameters;
import org.jetel.component.fileoperation.SimpleParameters.ReadParameters;
import org.jetel.component.fileoperation.SimpleParameters.ResolveParameters;
import org.jetel.component.fileoperation.SimpleParameters.WriteParameters;
import org.jetel.component.fileoperation.SingleCloverURI;
import org.jetel.component.fileoperation.WritableContent;
import org.jetel.graph.ContextProvider;
import org.jetel.graph.TransformationGraph;
import org.jetel.util.file.SandboxUrlUtils;

public class WorkerSandboxOperationHandler implements IOperationHandler {

	/** Above the engine's local file handler, which cannot reach sandboxes. */
	public static final int PRIORITY = 100;

	private final SandboxOperationHandlerApi api;

	public WorkerSandboxOperationHandler(SandboxOperationHandlerApi api) {
		this.api = api;
	}

	/** The run the calling thread works for; 0 (the server's system user) outside any run. */
	private static long runId() {
		TransformationGraph graph = ContextProvider.getGraph();
		return graph == null || graph.getRuntimeContext() == null ? 0 : graph.getRuntimeContext().getRunId();
	}

	private static boolean isSandbox(String scheme) {
		return SandboxUrlUtils.SANDBOX_PROTOCOL.equalsIgnoreCase(scheme);
	}

	@Override
	public int getPriority(Operation operation) {
		return PRIORITY;
	}

	@Override
	public boolean canPerform(Operation operation) {
		if (operation.kind == Operation.Kind.COPY || operation.kind == Operation.Kind.MOVE) {
			return isSandbox(operation.scheme(0)) && isSandbox(operation.scheme(1));
		}
		return isSandbox(operation.scheme());
	}

	/** Runs an operation the server performs asynchronously and returns its result. */
	private Object call(IntConsumer start) throws IOException {
		long runId = runId();
		int requestId = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
		try {
			start.accept(requestId);
			return api.returnOperationResult(runId, requestId);
		} catch (TimeoutException e) {
			throw new IOException("The server did not finish the sandbox operation in time", e);
		} finally {
			api.cleanupRequest(runId, requestId);
		}
	}

	@Override
	public SingleCloverURI copy(SingleCloverURI source, SingleCloverURI target, CopyParameters parameters) throws IOException {
		final long runId = runId();
		return (SingleCloverURI) call(requestId -> api.copy(runId, requestId, source, target, parameters));
	}

	@Override
	public SingleCloverURI move(SingleCloverURI source, SingleCloverURI target, MoveParameters parameters) throws IOException {
		final long runId = runId();
		return (SingleCloverURI) call(requestId -> api.move(runId, requestId, source, target, parameters));
	}

	@Override
	public SingleCloverURI delete(SingleCloverURI target, DeleteParameters parameters) throws IOException {
		final long runId = runId();
		return (SingleCloverURI) call(requestId -> api.delete(runId, requestId, target, parameters));
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Info> list(SingleCloverURI target, ListParameters parameters) throws IOException {
		final long runId = runId();
		List<Info> result = (List<Info>) call(requestId -> api.list(runId, requestId, target, parameters));
		return result == null ? Collections.<Info>emptyList() : result;
	}

	@Override
	public SingleCloverURI create(SingleCloverURI target, CreateParameters parameters) throws IOException {
		final long runId = runId();
		return (SingleCloverURI) call(requestId -> api.create(runId, requestId, target, parameters));
	}

	@Override
	public Info info(SingleCloverURI target, InfoParameters parameters) throws IOException {
		return api.info(runId(), target, parameters);
	}

	@Override
	public File getFile(SingleCloverURI uri, FileParameters parameters) throws IOException {
		File file = api.getFile(runId(), uri, parameters);
		if (file == null) {
			throw new IOException("The server gives no local file for " + uri);
		}
		return file;
	}

	/** Wildcards are resolved by the engine from the listings this handler gives. */
	@Override
	public List<SingleCloverURI> resolve(SingleCloverURI wildcards, ResolveParameters parameters) throws IOException {
		return FileManager.getInstance().defaultResolve(wildcards);
	}

	@Override
	public ReadableContent getInput(final SingleCloverURI source, ReadParameters parameters) throws IOException {
		final File file = getFile(source, new FileParameters());
		return new ReadableContent() {
			@Override
			public ReadableByteChannel read() throws IOException {
				return FileChannel.open(file.toPath(), StandardOpenOption.READ);
			}
		};
	}

	@Override
	public WritableContent getOutput(final SingleCloverURI target, WriteParameters parameters) throws IOException {
		final File file = getFile(target, new FileParameters());
		return new WritableContent() {
			@Override
			public WritableByteChannel write() throws IOException {
				return open(StandardOpenOption.TRUNCATE_EXISTING);
			}

			@Override
			public WritableByteChannel append() throws IOException {
				return open(StandardOpenOption.APPEND);
			}

			private WritableByteChannel open(StandardOpenOption mode) throws IOException {
				File dir = file.getAbsoluteFile().getParentFile();
				if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
					throw new IOException("Directory " + dir + " cannot be created");
				}
				return FileChannel.open(file.toPath(), StandardOpenOption.WRITE, StandardOpenOption.CREATE, mode);
			}
		};
	}
}
