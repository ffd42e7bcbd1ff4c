// Stand-in for the ETL engine's factory of text parsers: delimited and fixed-length records as the metadata describes.
package org.jetel.data.parser;

public final class TextParserFactory {

	private TextParserFactory() {
	}

	/**
	 * This stub always returns a SimpleTextParser, while the engine's factory chooses among
	 * several parser implementations to suit the configuration.
	 */
	public static TextParser getParser(TextParserConfiguration configuration) {
		return new SimpleTextParser(configuration);
	}
}
