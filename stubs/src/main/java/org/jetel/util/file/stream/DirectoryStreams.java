/*
 * Stand-in for the ETL engine's DirectoryStreams: directory streams made of given elements.
 */
package org.jetel.util.file.stream;

import java.nio.file.DirectoryStream;
import java.util.Collections;
import java.util.Iterator;

public final class DirectoryStreams {

	private DirectoryStreams() {
	}

	/** A directory stream holding the one element; it can be iterated once. */
	public static <T> DirectoryStream<T> singleton(T element) {
		return new DirectoryStream<T>() {
			private boolean iterated;

			@Override
			public Iterator<T> iterator() {
				if (iterated) {
					throw new IllegalStateException("The directory stream has already been iterated");
				}
				iterated = true;
				return Collections.singletonList(element).iterator();
			}

			@Override
			public void close() {
				iterated = true;
			}
		};
	}
}
