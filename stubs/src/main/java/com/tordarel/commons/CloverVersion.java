/*
 * Stand-in for the shared commons library's version class: parses "major.minor[.micro][.anything]"
 * version strings and compares them.
 */
package com.tordarel.commons;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CloverVersion implements Comparable<CloverVersion> {

	private static final Pattern VERSION = Pattern.compile("\\s*(\\d+)\\.(\\d+)(?:\\.(\\d+))?(?:[.\\-_ ].*)?\\s*");

	private final int major;
	private final int minor;
	private final int micro;

	public CloverVersion(int major, int minor, int micro) {
		this.major = major;
		this.minor = minor;
		this.micro = micro;
	}

	/**
	 * @return the parsed version, or null for null or a string that is not a version
	 */
	public static CloverVersion fromString(String version) {
		if (version == null) {
			return null;
		}
		Matcher m = VERSION.matcher(version);
		if (!m.matches()) {
			return null;
		}
		return new CloverVersion(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
				m.group(3) == null ? 0 : Integer.parseInt(m.group(3)));
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getMicro() {
		return micro;
	}

	/** Compares major and minor only. */
	@Override
	public int compareTo(CloverVersion o) {
		int c = Integer.compare(major, o.major);
		return c != 0 ? c : Integer.compare(minor, o.minor);
	}

	/** Compares major, minor and micro. */
	public int compareToWithMicro(CloverVersion o) {
		int c = compareTo(o);
		return c != 0 ? c : Integer.compare(micro, o.micro);
	}

	/** @return true when the other version has the same major and minor number */
	public boolean isMinorCompatible(CloverVersion other) {
		return other != null && compareTo(other) == 0;
	}

	/**
	 * @param min lowest version allowed (inclusive), null for no lower bound
	 * @param max highest version allowed (inclusive), null for no upper bound
	 */
	public boolean isInRange(CloverVersion min, CloverVersion max) {
		return (min == null || compareToWithMicro(min) >= 0) && (max == null || compareToWithMicro(max) <= 0);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CloverVersion && compareToWithMicro((CloverVersion) obj) == 0;
	}

	@Override
	public int hashCode() {
		return (major * 31 + minor) * 31 + micro;
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + micro;
	}
}
