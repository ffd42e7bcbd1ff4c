/*
 * Stand-in for the ETL engine's StepRepository: the catalogue of wrangler step types. The
 * stand-in carries a built-in catalogue of the common steps (column, row and text operations,
 * joins with other sources, comments) plus steps for testing, which can be hidden.
 */
package org.jetel.wrangler.job.persistence.step;

import static org.jetel.wrangler.job.persistence.step.StepDescriptorProperty.PropertyType.BOOLEAN;
import static org.jetel.wrangler.job.persistence.step.StepDescriptorProperty.PropertyType.COLUMN;
import static org.jetel.wrangler.job.persistence.step.StepDescriptorProperty.PropertyType.COLUMNS;
import static org.jetel.wrangler.job.persistence.step.StepDescriptorProperty.PropertyType.ENUM;
import static org.jetel.wrangler.job.persistence.step.StepDescriptorProperty.PropertyType.EXPRESSION;
import static org.jetel.wrangler.job.persistence.step.StepDescriptorProperty.PropertyType.INTEGER;
import static org.jetel.wrangler.job.persistence.step.StepDescriptorProperty.PropertyType.SOURCE;
import static org.jetel.wrangler.job.persistence.step.StepDescriptorProperty.PropertyType.STRING;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StepRepository {

	private static final List<String> ANY = List.of();
	private static final List<String> TEXT = List.of("string");
	private static final List<String> ALL_TYPES = List.of("string", "boolean", "integer", "decimal", "date");

	private static final Map<String, StepDescriptor> DESCRIPTORS = new LinkedHashMap<>();
	private static Throwable initializationException;

	static {
		try {
			for (StepDescriptor descriptor : builtInSteps()) {
				if (DESCRIPTORS.put(descriptor.getType(), descriptor) != null) {
					throw new IllegalStateException("Duplicate step type " + descriptor.getType());
				}
			}
		} catch (RuntimeException e) {
			initializationException = e;
		}
	}

	private StepRepository() {
	}

	private static StepDescriptorProperty prop(String name, String label, StepDescriptorProperty.PropertyType type, boolean required, String defaultValue) {
		return new StepDescriptorProperty(name, label, label, type, required, defaultValue, null, false);
	}

	private static StepDescriptorProperty enumProp(String name, String label, String defaultValue, String... values) {
		List<StepPropertyEnumOption> options = new ArrayList<>();
		for (String value : values) {
			options.add(new StepPropertyEnumOption(value, value.substring(0, 1).toUpperCase() + value.substring(1)));
		}
		return new StepDescriptorProperty(name, label, label, ENUM, true, defaultValue, null, false,
				options.toArray(new StepPropertyEnumOption[0]));
	}

	private static List<StepDescriptor> builtInSteps() {
		List<StepDescriptor> steps = new ArrayList<>();
		steps.add(new StepDescriptor("filter", "Filter rows", "Rows", "Keeps the rows matching a condition",
				"Keeps only the rows for which the expression is true.", List.of("where", "select", "keep"), ANY)
				.property(prop("expression", "Expression", EXPRESSION, true, null)).noCondition());
		steps.add(new StepDescriptor("removeDuplicates", "Remove duplicates", "Rows", "Removes repeated rows",
				"Keeps the first of the rows with equal values in the key columns.", List.of("distinct", "dedup", "unique"), ANY)
				.property(prop("columns", "Key columns", COLUMNS, true, null)).noCondition());
		steps.add(new StepDescriptor("sort", "Sort", "Rows", "Sorts the rows",
				"Sorts the rows by the columns, ascending or descending.", List.of("order"), ANY)
				.property(prop("columns", "Columns", COLUMNS, true, null), enumProp("order", "Order", "ascending", "ascending", "descending"))
				.noCondition());
		steps.add(new StepDescriptor("limit", "Keep first rows", "Rows", "Keeps the first rows",
				"Keeps the given number of first rows.", List.of("top", "head"), ANY)
				.property(prop("count", "Row count", INTEGER, true, "100")).noCondition());
		steps.add(new StepDescriptor("removeColumns", "Remove columns", "Columns", "Removes columns",
				"Removes the columns from the data.", List.of("drop", "delete"), ALL_TYPES)
				.property(prop("columns", "Columns", COLUMNS, true, null)).noCondition());
		steps.add(new StepDescriptor("renameColumn", "Rename column", "Columns", "Renames a column",
				"Gives the column a new name.", List.of("label"), ALL_TYPES)
				.property(prop("column", "Column", COLUMN, true, null), prop("newName", "New name", STRING, true, null)).noCondition());
		steps.add(new StepDescriptor("copyColumn", "Copy column", "Columns", "Copies a column",
				"Adds a copy of the column under a new name.", List.of("duplicate"), ALL_TYPES)
				.property(prop("column", "Column", COLUMN, true, null), prop("newName", "New name", STRING, true, null)));
		steps.add(new StepDescriptor("setValue", "Set value", "Columns", "Sets the value of a column",
				"Sets the column to the result of the expression.", List.of("calculate", "formula", "fill"), ALL_TYPES)
				.property(prop("column", "Column", COLUMN, true, null), prop("expression", "Expression", EXPRESSION, true, null)));
		steps.add(new StepDescriptor("changeCase", "Change case", "Text", "Changes letter case",
				"Converts the text of the column to upper, lower or title case.", List.of("upper", "lower", "capitalize"), TEXT)
				.property(prop("column", "Column", COLUMN, true, null), enumProp("mode", "Case", "upper", "upper", "lower", "title")));
		steps.add(new StepDescriptor("trim", "Trim", "Text", "Removes leading and trailing spaces",
				"Removes white space from both ends of the text of the column.", List.of("whitespace", "spaces"), TEXT)
				.property(prop("column", "Column", COLUMN, true, null)));
		steps.add(new StepDescriptor("replace", "Find and replace", "Text", "Replaces text",
				"Replaces the occurrences of the searched text (or regular expression) in the column.", List.of("substitute", "regex"), TEXT)
				.property(prop("column", "Column", COLUMN, true, null), prop("search", "Find", STRING, true, null),
						prop("replacement", "Replace with", STRING, false, ""), prop("regex", "Regular expression", BOOLEAN, false, "false")));
		steps.add(new StepDescriptor("splitColumn", "Split column", "Text", "Splits a column into several",
				"Splits the text of the column at the delimiter into new columns.", List.of("separate", "divide"), TEXT)
				.property(prop("column", "Column", COLUMN, true, null), prop("delimiter", "Delimiter", STRING, true, ",")).noCondition());
		steps.add(new StepDescriptor("convertType", "Change type", "Columns", "Changes the type of a column",
				"Converts the values of the column to another type using the job's format table.", List.of("cast", "parse", "format"), ALL_TYPES)
				.property(prop("column", "Column", COLUMN, true, null), enumProp("type", "Type", "string", "string", "boolean", "integer", "decimal", "date"))
				.noCondition());
		steps.add(new StepDescriptor("lookup", "Lookup", "Sources", "Adds columns from another source",
				"Adds the columns of the matching row of another data source, joined on key columns.", List.of("join", "merge", "enrich"), ANY)
				.property(prop("source", "Source", SOURCE, true, null), prop("keyColumns", "Key columns", COLUMNS, true, null),
						prop("sourceKeyColumns", "Source key columns", STRING, true, null)).noCondition());
		steps.add(new StepDescriptor("append", "Append rows", "Sources", "Appends the rows of another source",
				"Appends the rows of another data source with the same columns.", List.of("union", "concatenate"), ANY)
				.property(prop("source", "Source", SOURCE, true, null)).noCondition());
		steps.add(new StepDescriptor("comment", "Comment", "Other", "A note in the job",
				"A note for the readers of the job; it does nothing to the data.", List.of("note", "remark"), ANY)
				.property(prop("text", "Text", STRING, false, "")).visualOnly());
		steps.add(new StepDescriptor("testFail", "Test: fail", "Test", "Fails the job",
				"Fails on the first row; for testing error handling.", List.of("test"), ANY)
				.property(prop("message", "Message", STRING, false, "Test failure")).test());
		steps.add(new StepDescriptor("testDelay", "Test: delay", "Test", "Slows the job down",
				"Waits the given milliseconds for each row; for testing long runs.", List.of("test"), ANY)
				.property(prop("millis", "Milliseconds", INTEGER, true, "10")).test());
		return steps;
	}

	/** Removes the steps for testing from the catalogue. */
	public static synchronized void disableTestSteps() {
		DESCRIPTORS.values().removeIf(StepDescriptor::isTest);
	}

	/** The failure met while building the catalogue, or null. */
	public static Throwable getInitializatianException() {
		return initializationException;
	}

	/** The step types of the catalogue by type. */
	public static synchronized Map<String, StepDescriptor> getStepDescriptors() {
		return Collections.unmodifiableMap(new LinkedHashMap<>(DESCRIPTORS));
	}

	/** The descriptor of the step type; an unknown type is an IllegalArgumentException. */
	public static synchronized StepDescriptor getStepDescriptor(String type) {
		StepDescriptor descriptor = DESCRIPTORS.get(type);
		if (descriptor == null) {
			throw new IllegalArgumentException("Unknown step type: " + type);
		}
		return descriptor;
	}

	/** The step types sorted by category, then label. */
	public static synchronized List<StepDescriptor> getStepDescriptorsByCategoryAndLabel() {
		List<StepDescriptor> result = new ArrayList<>(DESCRIPTORS.values());
		result.sort(Comparator.comparing(StepDescriptor::getCategory).thenComparing(StepDescriptor::getLabel));
		return result;
	}
}
