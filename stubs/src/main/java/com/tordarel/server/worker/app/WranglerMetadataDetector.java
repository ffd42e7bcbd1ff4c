/*
 * Stand-in for the worker program's wrangler metadata detection: reads the first lines of a CSV
 * source (through the sandbox URL handling of the engine, so sandbox-relative paths resolve on
 * the server) and detects its field delimiter, quote character and header, and from them the
 * record metadata the wrangler job's graph reads the source with.
 */
package com.tordarel.server.worker.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetel.exception.JetelRuntimeException;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.metadata.DataRecordParsingType;
import org.jetel.util.file.FileUtils;
import org.jetel.util.file.SandboxUrlUtils;
import org.jetel.util.string.StringUtils;
import org.jetel.wrangler.job.model.source.WCSVSource;
import org.jetel.wrangler.job.model.source.WSource;
import org.jetel.wrangler.metadata.DetectedMetadata;
import org.jetel.wrangler.metadata.csv.CSVDetectedMetadata;

public class WranglerMetadataDetector {

	/** How many lines of the source are looked at. */
	private static final int SAMPLE_LINES = 100;

	private static final char[] DELIMITER_CANDIDATES = { ',', ';', '\t', '|' };

	private static final char DEFAULT_QUOTE = '"';

	private static WCSVSource csvSource(WSource source) {
		if (!(source instanceof WCSVSource)) {
			throw new JetelRuntimeException("Metadata of " + (source == null ? "no source" : source.getClass().getSimpleName())
					+ " sources cannot be detected by the worker; only CSV sources can");
		}
		return (WCSVSource) source;
	}

	/**
	 * Detects the layout of a new CSV source.
	 *
	 * @param sandboxUrl the sandbox (or other context) URL the source's path is relative to
	 */
	public DetectedMetadata detectNewSource(WSource source, String sandboxUrl) {
		WCSVSource csv = csvSource(source);
		String encoding = csv.getEncoding() != null ? csv.getEncoding() : StandardCharsets.UTF_8.name();
		List<String> lines = readSample(csv, sandboxUrl, encoding);
		char delimiter = csv.getFieldDelimiter() != null ? csv.getFieldDelimiter() : detectDelimiter(lines);
		char quote = csv.getQuoteChar() != null ? csv.getQuoteChar() : DEFAULT_QUOTE;
		boolean quoted = false;
		for (String line : lines) {
			if (line.indexOf(quote) >= 0) {
				quoted = true;
				break;
			}
		}
		return new CSVDetectedMetadata(hasHeader(lines, delimiter, quote), encoding, delimiter, quoted ? Character.valueOf(quote) : null);
	}

	/** The record metadata a graph reads the CSV source with: one string field per column. */
	public DataRecordMetadata detectForGraph(WSource source, String sandboxUrl) {
		WCSVSource csv = csvSource(source);
		CSVDetectedMetadata detected = (CSVDetectedMetadata) detectNewSource(csv, sandboxUrl);
		String encoding = detected.getCharset();
		List<String> lines = readSample(csv, sandboxUrl, encoding);
		char delimiter = detected.getFieldDelimiter();
		char quote = detected.getQuoteChar() != null ? detected.getQuoteChar() : DEFAULT_QUOTE;
		List<String> first = lines.isEmpty() ? new ArrayList<>() : split(lines.get(0), delimiter, quote);
		String name = StringUtils.normalizeName(csv.getName() != null ? csv.getName() : "source");
		DataRecordMetadata metadata = new DataRecordMetadata(name.isEmpty() ? "source" : name, DataRecordParsingType.DELIMITED);
		Set<String> used = new HashSet<>();
		for (int i = 0; i < first.size(); i++) {
			String fieldName = detected.isHeaderAvailable() ? StringUtils.normalizeName(first.get(i)) : "";
			if (fieldName.isEmpty() || Character.isDigit(fieldName.charAt(0))) {
				fieldName = "field" + (i + 1);
			}
			String unique = fieldName;
			for (int n = 2; !used.add(unique); n++) {
				unique = fieldName + "_" + n;
			}
			boolean last = i == first.size() - 1;
			DataFieldMetadata field = new DataFieldMetadata(unique, last ? "\n" : String.valueOf(delimiter));
			if (detected.isHeaderAvailable()) {
				field.setLabel(first.get(i));
			}
			metadata.addField(field);
		}
		return metadata;
	}

	private List<String> readSample(WCSVSource csv, String contextUrl, String encoding) {
		String path = csv.getRawFilePath();
		if (path == null) {
			throw new JetelRuntimeException("Source " + csv.getName() + " has no file");
		}
		List<String> lines = new ArrayList<>();
		int skip = csv.getSkipSourceRows() == null ? 0 : csv.getSkipSourceRows();
		try (InputStream in = open(contextUrl, path);
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName(encoding)))) {
			String line;
			int index = 0;
			while (lines.size() < SAMPLE_LINES && (line = reader.readLine()) != null) {
				if (index++ < skip || line.isEmpty()) {
					continue;
				}
				lines.add(line);
			}
		} catch (IOException e) {
			throw new JetelRuntimeException("Source file " + path + " cannot be read: " + e.getMessage(), e);
		}
		return lines;
	}

	private InputStream open(String contextUrl, String path) throws IOException {
		URL context = contextUrl == null || contextUrl.isEmpty() ? null
				: SandboxUrlUtils.isSandboxUrl(contextUrl) ? SandboxUrlUtils.getSandboxUrl(SandboxUrlUtils.getSandboxCode(contextUrl),
						SandboxUrlUtils.getRelativeUrl(contextUrl)) : FileUtils.getFileURL(contextUrl);
		return FileUtils.getInputStream(context, path);
	}

	/** The candidate that splits the sample lines into the same number (more than one) of fields most often. */
	static char detectDelimiter(List<String> lines) {
		char best = DELIMITER_CANDIDATES[0];
		int bestScore = -1;
		for (char candidate : DELIMITER_CANDIDATES) {
			int firstCount = -1;
			int consistent = 0;
			for (String line : lines) {
				int count = split(line, candidate, DEFAULT_QUOTE).size();
				if (firstCount < 0) {
					firstCount = count;
				}
				if (count > 1 && count == firstCount) {
					consistent++;
				}
			}
			int score = firstCount > 1 ? consistent * 1000 + firstCount : 0;
			if (score > bestScore) {
				bestScore = score;
				best = candidate;
			}
		}
		return best;
	}

	/**
	 * A header is taken to be there when the first line's values are all text, distinct and not
	 * empty, while a later line has a numeric value in a column, or when there is one line only.
	 */
	static boolean hasHeader(List<String> lines, char delimiter, char quote) {
		if (lines.isEmpty()) {
			return false;
		}
		List<String> first = split(lines.get(0), delimiter, quote);
		Set<String> distinct = new HashSet<>();
		for (String value : first) {
			if (value.trim().isEmpty() || isNumeric(value) || !distinct.add(value.trim())) {
				return false;
			}
		}
		if (lines.size() == 1) {
			return true;
		}
		for (int i = 1; i < lines.size(); i++) {
			for (String value : split(lines.get(i), delimiter, quote)) {
				if (isNumeric(value)) {
					return true;
				}
			}
		}
		// all text: a header when no value of the first line occurs again in its column
		List<String> second = split(lines.get(1), delimiter, quote);
		for (int i = 0; i < Math.min(first.size(), second.size()); i++) {
			if (first.get(i).trim().equals(second.get(i).trim())) {
				return false;
			}
		}
		return true;
	}

	private static boolean isNumeric(String value) {
		String v = value.trim();
		if (v.isEmpty()) {
			return false;
		}
		try {
			Double.parseDouble(v.replace(',', '.'));
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Splits a line at the delimiter outside quotes; quotes are removed and doubled quotes unescaped. */
	static List<String> split(String line, char delimiter, char quote) {
		List<String> values = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean inQuotes = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == quote) {
				if (inQuotes && i + 1 < line.length() && line.charAt(i + 1) == quote) {
					current.append(quote);
					i++;
				} else {
					inQuotes = !inQuotes;
				}
			} else if (c == delimiter && !inQuotes) {
				values.add(current.toString());
				current.setLength(0);
			} else {
				current.append(c);
			}
		}
		values.add(current.toString());
		return values;
	}
}
