/*
 * Stand-in for the maker's licence library: ActivationMarkIssueType, what is wrong with the
 * activation mark of a licence storage (null means nothing).
 */
package com.tordarel.license.api;

public enum ActivationMarkIssueType {
	MISSING, INVALID, MISMATCH
}
