// Stand-in for the ETL engine's file operations: stream of all entries below a directory, depth first (each directory before its content).
package org.jetel.component.fileoperation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class RecursiveDirectoryStream implements DirectoryStream<Info> {

	private final URI root;
	private final DirectoryStreamHandler handler;
	private final Deque<DirectoryStream<Info>> open = new ArrayDeque<>();
	private boolean iterated;
	private boolean closed;

	public RecursiveDirectoryStream(URI root, DirectoryStreamHandler handler) {
		this.root = root;
		this.handler = handler;
	}

	@Override
	public Iterator<Info> iterator() {
		if (iterated || closed) {
			throw new IllegalStateException("The directory stream has already been iterated or closed");
		}
		iterated = true;
		final Deque<Iterator<Info>> stack = new ArrayDeque<>();
		try {
			DirectoryStream<Info> first = handler.directoryStream(root);
			open.push(first);
			stack.push(first.iterator());
		} catch (IOException e) {
			throw new DirectoryIteratorException(e);
		}
		return new Iterator<Info>() {
			private Info next;

			@Override
			public boolean hasNext() {
				while (next == null && !stack.isEmpty() && !closed) {
					Iterator<Info> top = stack.peek();
					if (top.hasNext()) {
						Info candidate = top.next();
						next = candidate;
						if (candidate.isDirectory()) {
							try {
								DirectoryStream<Info> child = handler.directoryStream(candidate.getURI());
								open.push(child);
								stack.push(child.iterator());
							} catch (IOException e) {
								throw new DirectoryIteratorException(e);
							}
						}
					} else {
						stack.pop();
					}
				}
				return next != null;
			}

			@Override
			public Info next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				Info result = next;
				next = null;
				return result;
			}
		};
	}

	@Override
	public void close() throws IOException {
		closed = true;
		IOException first = null;
		while (!open.isEmpty()) {
			try {
				open.pop().close();
			} catch (IOException | UncheckedIOException e) {
				if (first == null) {
					first = e instanceof IOException ? (IOException) e : ((UncheckedIOException) e).getCause();
				}
			}
		}
		if (first != null) {
			throw first;
		}
	}
}
