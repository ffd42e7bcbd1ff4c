/*
 * Stand-in for the ETL engine's CompoundEnumeration: enumerates the elements of several
 * enumerations one after another.
 */
package org.jetel.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

public class CompoundEnumeration<E> implements Enumeration<E> {

	private final List<Enumeration<E>> enumerations;
	private int index;

	public CompoundEnumeration(List<Enumeration<E>> enumerations) {
		this.enumerations = new ArrayList<>(enumerations);
	}

	@Override
	public boolean hasMoreElements() {
		while (index < enumerations.size()) {
			Enumeration<E> current = enumerations.get(index);
			if (current != null && current.hasMoreElements()) {
				return true;
			}
			index++;
		}
		return false;
	}

	@Override
	public E nextElement() {
		if (!hasMoreElements()) {
			throw new NoSuchElementException();
		}
		return enumerations.get(index).nextElement();
	}
}
