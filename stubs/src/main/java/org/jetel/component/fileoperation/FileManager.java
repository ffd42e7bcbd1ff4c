// Stand-in for the ETL engine's file operations: registry of operation handlers (a handler for local files is always there) and the
// operations that dispatch to them.
package org.jetel.component.fileoperation;

import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.jetel.component.fileoperation.result.ListResult;

public class FileManager {

	private static final FileManager INSTANCE = new FileManager();

	private final List<IOperationHandler> handlers = new CopyOnWriteArrayList<>();

	/** Outcome of an info operation: the information, or the error met. */
	public static class InfoResult {
		private final SingleCloverURI uri;
		private final Info info;
		private final Exception error;

		InfoResult(SingleCloverURI uri, Info info, Exception error) {
			this.uri = uri;
			this.info = info;
			this.error = error;
		}

		public SingleCloverURI getURI() {
			return uri;
		}

		public boolean success() {
			return error == null;
		}

		public boolean exists() {
			return info != null;
		}

		public Exception getFirstError() {
			return error;
		}

		public Info getInfo() {
			return info;
		}

		public Long getSize() {
			return info == null ? null : info.getSize();
		}

		public boolean isDirectory() {
			return info != null && info.isDirectory();
		}
	}

	protected FileManager() {
		handlers.add(new LocalOperationHandler());
	}

	public static FileManager getInstance() {
		return INSTANCE;
	}

	public void registerHandler(IOperationHandler handler) {
		handlers.add(handler);
	}

	public void unregisterHandler(IOperationHandler handler) {
		handlers.remove(handler);
	}

	/** The handler of highest priority that can perform the operation; null if none can. */
	public IOperationHandler findHandler(Operation operation) {
		IOperationHandler best = null;
		int bestPriority = Integer.MIN_VALUE;
		for (IOperationHandler handler : handlers) {
			if (handler.canPerform(operation)) {
				int priority = handler.getPriority(operation);
				if (best == null || priority > bestPriority) {
					best = handler;
					bestPriority = priority;
				}
			}
		}
		return best;
	}

	private IOperationHandler requireHandler(Operation operation) throws IOException {
		IOperationHandler handler = findHandler(operation);
		if (handler == null) {
			throw new IOException(FileOperationMessages.formatMessage("IOperationHandler.no_handler", operation));
		}
		return handler;
	}

	public InfoResult info(SingleCloverURI uri) {
		try {
			Info info = requireHandler(Operation.info(uri.getScheme())).info(uri, new SimpleParameters.InfoParameters());
			return new InfoResult(uri, info, null);
		} catch (Exception e) {
			return new InfoResult(uri, null, e);
		}
	}

	/** Lists the files of a URL (wildcards and ';' separated URLs allowed). */
	public ListResult list(CloverURI target, SimpleParameters.ListParameters parameters) {
		ListResult result = new ListResult();
		for (SingleCloverURI part : target.split()) {
			try {
				for (SingleCloverURI resolved : defaultResolve(part)) {
					result.add(resolved, requireHandler(Operation.list(resolved.getScheme())).list(resolved, parameters), null);
				}
			} catch (Exception e) {
				result.add(part, null, e);
			}
		}
		return result;
	}

	/**
	 * The URIs a URI stands for: itself when it has no wildcards, else the existing files whose
	 * names match the wildcards (* and ?) of its path segments.
	 */
	public List<SingleCloverURI> defaultResolve(SingleCloverURI uri) throws IOException {
		if (!uri.isWildcard()) {
			return Collections.singletonList(uri);
		}
		URI u = uri.toURI();
		String text = u.toString();
		int first = firstWildcard(text);
		int slash = text.lastIndexOf('/', first);
		URI base = URI.create(text.substring(0, slash + 1));
		String rest = text.substring(slash + 1);
		List<SingleCloverURI> result = new ArrayList<>();
		expand(base, rest, uri.getScheme(), result);
		Collections.sort(result, (a, b) -> a.toString().compareTo(b.toString()));
		return result;
	}

	private static int firstWildcard(String text) {
		int star = text.indexOf('*');
		int question = text.indexOf('?');
		if (star < 0) {
			return question;
		}
		return question < 0 ? star : Math.min(star, question);
	}

	private void expand(URI directory, String rest, String scheme, List<SingleCloverURI> result) throws IOException {
		int slash = rest.indexOf('/');
		String segment = slash < 0 ? rest : rest.substring(0, slash);
		String remaining = slash < 0 ? null : rest.substring(slash + 1);
		IOperationHandler handler = requireHandler(Operation.list(scheme));
		Info directoryInfo = handler.info(CloverURI.createSingleURI(directory), new SimpleParameters.InfoParameters());
		if (directoryInfo == null || !directoryInfo.isDirectory()) {
			return;
		}
		Pattern pattern = Pattern.compile(globToRegex(URIUtils.urlDecode(segment)));
		for (Info child : handler.list(CloverURI.createSingleURI(directory), new SimpleParameters.ListParameters())) {
			if (!pattern.matcher(child.getName()).matches()) {
				continue;
			}
			if (remaining == null) {
				result.add(CloverURI.createSingleURI(child.getURI()));
			} else if (child.isDirectory()) {
				URI childDir = URI.create(URIUtils.appendSlash(child.getURI().toString()));
				if (firstWildcard(remaining) < 0) {
					URI target = childDir.resolve(remaining);
					if (handler.info(CloverURI.createSingleURI(target), new SimpleParameters.InfoParameters()) != null) {
						result.add(CloverURI.createSingleURI(target));
					}
				} else {
					expand(childDir, remaining, scheme, result);
				}
			}
		}
	}

	static String globToRegex(String glob) {
		StringBuilder regex = new StringBuilder();
		for (char c : glob.toCharArray()) {
			switch (c) {
			case '*':
				regex.append(".*");
				break;
			case '?':
				regex.append('.');
				break;
			default:
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return regex.toString();
	}

	/** The resolved URIs of a wildcard URI as a directory stream. */
	public DirectoryStream<SingleCloverURI> defaultWildcardDirectoryStream(SingleCloverURI uri) throws IOException {
		final List<SingleCloverURI> resolved = defaultResolve(uri);
		return new DirectoryStream<SingleCloverURI>() {
			@Override
			public Iterator<SingleCloverURI> iterator() {
				return resolved.iterator();
			}

			@Override
			public void close() {
				// nothing open
			}
		};
	}
}
