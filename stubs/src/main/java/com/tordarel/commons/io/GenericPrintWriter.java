/*
 * Stand-in for the shared commons library's GenericPrintWriter: a PrintWriter whose println
 * writes a chosen line separator (e.g. "\r\n") instead of the platform one.
 */
package com.tordarel.commons.io;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public class GenericPrintWriter extends PrintWriter {

	private final String lineSeparator;
	private final boolean autoFlushOnNewLine;

	public GenericPrintWriter(Writer out, boolean autoFlush, String lineSeparator) {
		super(out, autoFlush);
		this.lineSeparator = lineSeparator;
		this.autoFlushOnNewLine = autoFlush;
	}

	public GenericPrintWriter(OutputStream out, Charset charset, boolean autoFlush, String lineSeparator) {
		this(new BufferedWriter(new OutputStreamWriter(out, charset)), autoFlush, lineSeparator);
	}

	public String getLineSeparator() {
		return lineSeparator;
	}

	@Override
	public void println() {
		synchronized (lock) {
			write(lineSeparator);
			if (autoFlushOnNewLine) {
				flush();
			}
		}
	}
}
