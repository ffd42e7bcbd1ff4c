// Stand-in for the ETL engine's format flavours of a field's format string, told by its prefix ("java:", "joda:", ...).
package org.jetel.metadata;

public enum DataFieldFormatType {
	JAVA("java"), JODA("joda"), ISO_8601("iso-8601"), EXCEL("excel");

	public static final String FORMAT_TYPE_SEPARATOR = ":";

	private final String prefix;

	DataFieldFormatType(String prefix) {
		this.prefix = prefix;
	}

	public String getPrefix() {
		return prefix;
	}

	/** The flavour named by the format string's prefix; JAVA for a string without a known prefix. */
	public static DataFieldFormatType getFormatType(String formatString) {
		if (formatString != null) {
			int colon = formatString.indexOf(FORMAT_TYPE_SEPARATOR);
			if (colon > 0) {
				String head = formatString.substring(0, colon);
				for (DataFieldFormatType type : values()) {
					if (type.prefix.equalsIgnoreCase(head)) {
						return type;
					}
				}
			}
		}
		return JAVA;
	}

	/** The format string without this flavour's prefix. */
	public String getFormat(String formatString) {
		if (formatString == null) {
			return null;
		}
		String head = prefix + FORMAT_TYPE_SEPARATOR;
		return formatString.regionMatches(true, 0, head, 0, head.length()) ? formatString.substring(head.length()) : formatString;
	}
}
