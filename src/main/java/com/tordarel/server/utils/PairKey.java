/*
 * Immutable two-part value key, usable in hash maps and sets because equals and hashCode compare
 * both parts and accept nulls.
 */
package com.tordarel.server.utils;

/**
 * A generic key - object of two randomly typed elements.
 */
public class PairKey <E, F>{

	private final E first;
	private final F second;
	
	public PairKey(E first, F second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public String toString() {
		return "Key#" + first + "*" + second;
	}
	
	public E getK1() {
		return first;
	}
	
	public F getK2() {
		return second;
	}

	/**
	 * Hashes to 31*(31+h1)+h2, with 0 for a null part, so hashes 2 and 3 give 1026.
	 */
	@Override
    public int hashCode() {
	    final int prime = 31;
	    int result = 1;
	    result = prime * result + ((first == null) ? 0 : first.hashCode());
	    result = prime * result + ((second == null) ? 0 : second.hashCode());
	    return result;
    }
	

	/**
	 * Requires the exact same runtime class, so a subclass instance never equals a PairKey. Two
	 * null parts count as equal.
	 */
	@Override
    public boolean equals(Object obj) {
	    if (this == obj)
		    return true;
	    if (obj == null)
		    return false;
	    if (getClass() != obj.getClass())
		    return false;
	    PairKey other = (PairKey) obj;
	    if (first == null) {
		    if (other.first != null)
			    return false;
	    } else if (!first.equals(other.first))
		    return false;
	    if (second == null) {
		    if (other.second != null)
			    return false;
	    } else if (!second.equals(other.second))
		    return false;
	    return true;
    }
	
	
}
