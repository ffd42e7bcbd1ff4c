/*
 * Stand-in for the ETL engine's LazyConcatenatedIterable: iterates a first element (skipped when
 * null) and then the elements of an iterable that is obtained only when iteration gets past
 * the first element.
 */
package org.jetel.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Supplier;

public class LazyConcatenatedIterable<T> implements Iterable<T> {

	private final T first;
	private final Supplier<? extends Iterable<T>> rest;

	public LazyConcatenatedIterable(T first, Supplier<? extends Iterable<T>> rest) {
		this.first = first;
		this.rest = rest;
	}

	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			private boolean firstPending = first != null;
			private Iterator<T> restIterator;

			private Iterator<T> rest() {
				if (restIterator == null) {
					Iterable<T> iterable = rest != null ? rest.get() : null;
					restIterator = iterable != null ? iterable.iterator() : Collections.<T>emptyIterator();
				}
				return restIterator;
			}

			@Override
			public boolean hasNext() {
				return firstPending || rest().hasNext();
			}

			@Override
			public T next() {
				if (firstPending) {
					firstPending = false;
					return first;
				}
				if (!rest().hasNext()) {
					throw new NoSuchElementException();
				}
				return rest().next();
			}
		};
	}
}
