/*
 * Holds one Integer, or two that form a range, printed by toString as "5" or "5-10".
 */
package com.tordarel.server.dataservice;

public class IntegerRange {

	private Integer first;
	private Integer second;

	public IntegerRange(Integer first) {
		this.first = first;
	}

	public IntegerRange(Integer first, Integer second) {
		this.first = first;
		this.second = second;
	}

	public Integer getFirst() {
		return first;
	}

	public Integer getSecond() {
		return second;
	}

	@Override
	public String toString() {
		return second == null ? "" + first : first + "-" + second;
	}

}
