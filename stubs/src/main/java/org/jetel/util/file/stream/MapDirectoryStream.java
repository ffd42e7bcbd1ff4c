/*
 * Stand-in for the ETL engine's MapDirectoryStream: a directory stream whose elements are the
 * elements of another directory stream passed through a map function.
 */
package org.jetel.util.file.stream;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.util.Iterator;

public class MapDirectoryStream<T, R> implements DirectoryStream<R> {

	private final DirectoryStream<T> parent;
	private final MapFunction<? super T, ? extends R> function;

	public MapDirectoryStream(DirectoryStream<T> parent, MapFunction<? super T, ? extends R> function) {
		this.parent = parent;
		this.function = function;
	}

	@Override
	public Iterator<R> iterator() {
		final Iterator<T> it = parent.iterator();
		return new Iterator<R>() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public R next() {
				return function.map(it.next());
			}
		};
	}

	@Override
	public void close() throws IOException {
		parent.close();
	}
}
