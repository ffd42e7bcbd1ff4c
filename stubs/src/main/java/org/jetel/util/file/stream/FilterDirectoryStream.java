/*
 * Stand-in for the ETL engine's FilterDirectoryStream: a directory stream holding only the
 * elements of another directory stream that a filter accepts.
 */
package org.jetel.util.file.stream;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class FilterDirectoryStream<T> implements DirectoryStream<T> {

	private final DirectoryStream<T> parent;
	private final DirectoryStream.Filter<? super T> filter;

	public FilterDirectoryStream(DirectoryStream<T> parent, DirectoryStream.Filter<? super T> filter) {
		this.parent = parent;
		this.filter = filter;
	}

	@Override
	public Iterator<T> iterator() {
		final Iterator<T> it = parent.iterator();
		return new Iterator<T>() {
			private T next;
			private boolean ready;

			@Override
			public boolean hasNext() {
				while (!ready && it.hasNext()) {
					T candidate = it.next();
					try {
						if (filter == null || filter.accept(candidate)) {
							next = candidate;
							ready = true;
						}
					} catch (IOException e) {
						throw new DirectoryIteratorException(e);
					} catch (UncheckedIOException e) {
						throw new DirectoryIteratorException(e.getCause());
					}
				}
				return ready;
			}

			@Override
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				ready = false;
				T result = next;
				next = null;
				return result;
			}
		};
	}

	@Override
	public void close() throws IOException {
		parent.close();
	}
}
