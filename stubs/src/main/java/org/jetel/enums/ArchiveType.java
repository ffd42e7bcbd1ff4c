// Stand-in for the ETL engine's archive formats recognised by the engine's file utilities.
package org.jetel.enums;

public enum ArchiveType {
	ZIP, GZIP, TAR;

	/** The archive type named in a URL prefix (zip:, gzip:, tar:), null for a plain URL. */
	public static ArchiveType fromString(String prefix) {
		if (prefix == null) {
			return null;
		}
		for (ArchiveType type : values()) {
			if (type.name().equalsIgnoreCase(prefix.trim())) {
				return type;
			}
		}
		return null;
	}
}
