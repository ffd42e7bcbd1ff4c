/*
 * Stand-in for the maker's licence library: the major.minor version of a licensed product.
 */
package com.tordarel.license;

import java.io.Serializable;

public final class ProductVersion implements Serializable, Comparable<ProductVersion> {

	private static final long serialVersionUID = 1L;

	private final int major;
	private final int minor;

	public ProductVersion(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	@Override
	public int compareTo(ProductVersion o) {
		int c = Integer.compare(major, o.major);
		return c != 0 ? c : Integer.compare(minor, o.minor);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ProductVersion && compareTo((ProductVersion) obj) == 0;
	}

	@Override
	public int hashCode() {
		return major * 31 + minor;
	}

	@Override
	public String toString() {
		return major + "." + minor;
	}
}
