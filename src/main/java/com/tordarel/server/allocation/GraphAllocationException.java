/*
 * Reports an allocation problem together with the ids of the graph elements involved, so the cause
 * can be traced back to those components. Every constructor delegates to one of the two full
 * constructors.
 */
package com.tordarel.server.allocation;

import com.tordarel.server.facade.api.exceptions.CloverServerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetel.graph.GraphElement;

/**
 * Exception about the graph allocations incompatible with desired graph distribution
 * 
 */
public class GraphAllocationException extends CloverServerException {

	private static final long serialVersionUID = -2463410661213233684L;
	
	private List<String> elementIds;
	
	public GraphAllocationException(String message) {
		// The casts are needed because a bare null would be ambiguous between the GraphElement and
		// String varargs constructors.
		this(message, (Throwable)null, (GraphElement[])null);
	}
	
	public GraphAllocationException(String message, GraphElement... elements) {
		this(message, (Throwable)null, elements);
	}

	public GraphAllocationException(Throwable cause) {
		this(null, cause, (GraphElement[])null);
	}

	public GraphAllocationException(String message, Throwable cause) {
		this(message, cause, (GraphElement[])null);
	}

	/**
	 * Null elements are skipped and repeated ids are kept once, in first-seen order.
	 */
	public GraphAllocationException(String message, Throwable cause, GraphElement... elements) {
		super(message, cause);
		this.elementIds = new ArrayList<>();
		if (elements != null)
			for (GraphElement e: elements) {
				if (e != null && !elementIds.contains(e.getId()))
					elementIds.add(e.getId());
		}
	}
	
	public GraphAllocationException(String message, Throwable cause, String... ids) {
		super(message, cause);
		// The ids are kept exactly as given, duplicates included, in a fixed-size list.
		this.elementIds = Arrays.asList(ids);
	}

	public List<String> getElementIds() {
		return elementIds;
	}
}
