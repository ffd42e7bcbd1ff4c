package com.tordarel.server.facade.api.listing;

/**
 * Comparison of a filter value with the stored value; the text is the SQL operator.
 */
public enum Relation {
	EQUALS("="),
	/**
	 * Inequality uses the standard SQL form "<>", not "!=".
	 */
	NOT_EQUALS("<>"),
	LESS("<"),
	LESS_OR_EQUALS("<="),
	GREATER(">"),
	GREATER_OR_EQUALS(">=");

	private final String text;

	private Relation(String text) {
		this.text = text;
	}

	/**
	 * @return the SQL (and JPQL) operator, e.g. "&gt;="
	 */
	public String getText() {
		return text;
	}
}
