/*
 * REST operations on the rows of one data set: editing a single cell, approving, deleting,
 * undeleting or editing rows by id, and paged searching with a filter and sort order. Each public
 * method resolves the data set through getDataSetWrapper, calls one server facade method with the
 * session token, and maps CloverServerException through mapException. Search turns a nested list
 * expression into a condition tree with the inner RowFilterBuilder, checks sort columns against
 * the layout, and converts each returned record into a map of cells carrying the formatted value,
 * last modification and any per-column message with suggestions.
 */
package com.tordarel.server.api.datamanager.dataset;

import com.tordarel.server.api.common.rest.exception.ConflictException;
import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.datamanager.generated.v1.model.Cell;
import com.tordarel.server.api.datamanager.generated.v1.model.CellLastModification;
import com.tordarel.server.api.datamanager.generated.v1.model.CellMessage;
import com.tordarel.server.api.datamanager.generated.v1.model.CellSuggestion;
import com.tordarel.server.api.datamanager.generated.v1.model.RowCollection;
import com.tordarel.server.api.datamanager.generated.v1.model.RowIds;
import com.tordarel.server.api.datamanager.generated.v1.model.RowSearch;
import com.tordarel.server.datamanager.DataSetLayout;
import com.tordarel.server.datamanager.DataSetLayout.ColumnMetadata;
import com.tordarel.server.datamanager.DataSetLayout.ColumnMetadataType;
import com.tordarel.server.datamanager.RowFilter;
import com.tordarel.server.datamanager.RowFilter.ColumnComparison;
import com.tordarel.server.datamanager.RowFilter.ComparisonOperator;
import com.tordarel.server.datamanager.RowFilter.Condition2;
import com.tordarel.server.datamanager.RowFilter.GroupCondition;
import com.tordarel.server.datamanager.RowFilter.GroupOperator;
import com.tordarel.server.datamanager.DataSetSearchResult;
import com.tordarel.server.datamanager.DataSetSearchResult.ColumnModifications;
import com.tordarel.server.datamanager.DataSetSearchResult.Modification;
import com.tordarel.server.datamanager.schema.SystemColumn;
import com.tordarel.server.datamanager.OrderByBuilder;
import com.tordarel.server.datamanager.OrderByBuilder.SortKey;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.persistent.DataSet;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.Serializable;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetel.data.VariantDataField;
import org.jetel.datamanager.DataManagerUtils;
import org.jetel.datamanager.DataSetRecord;
import org.jetel.metadata.DataFieldType;
import org.jetel.util.string.StringUtils;

public class RecordResource extends AbstractRecordResource {

	/**
	 * Reads the MESSAGES system column text as a generic JSON tree, using the object mapper of the
	 * engine's variant field type.
	 */
	private static final ObjectReader JSON_READER = VariantDataField.getJacksonObjectMapper().readerFor(Object.class);

	/**
	 * The column must exist in the layout before parsing because its type decides how value is
	 * converted; a null value skips parsing and reaches the facade as null.
	 */
	public void updateValue(String dataSetId, Long rowId, String columnName, String value) {
		try {
			DataSet dataSet = getDataSetWrapper(dataSetId).getDataSet();

			DataSetLayout.ColumnMetadata columnMetadata = dataSet.getLayout().getColumnsMap().get(columnName);
			if (columnMetadata == null) {
				throw new ConflictException("Column " + StringUtils.apostrophe(columnName) + " was not found in Data Set " + StringUtils.apostrophe(dataSetId));
			}

			Serializable normalizedValue = null;
			if (value != null) {
				normalizedValue = parseValue(value, columnMetadata);
			}

			getServerFacade().updateDataSetRecordValue(getSessionToken(), dataSet, rowId, columnName, normalizedValue);
		} catch (NumberFormatException | DateTimeParseException | ArrayIndexOutOfBoundsException e) {
			throw new MessageException("Could not parse value", e);
		} catch (CloverServerException e) {
			throw mapException(e);
		}
	}

	/**
	 * Acts on every edited record in the set, whereas approveRecords below acts only on the given
	 * row ids.
	 */
	public void approveAll(String dataSetId) {
		try {
			DataSet dataSet = getDataSetWrapper(dataSetId).getDataSet();
			getServerFacade().approveAllEditedRecordsInDataSet(getSessionToken(), dataSet);
		} catch (CloverServerException e) {
			throw mapException(e);
		}
	}

	public void approveRecords(String dataSetId, RowIds rowIds) {
		try {
			DataSet dataSet = getDataSetWrapper(dataSetId).getDataSet();
			getServerFacade().approveRecordsInDataSet(getSessionToken(), dataSet, rowIds.getRowIds());
		} catch (CloverServerException e) {
			throw mapException(e);
		}
	}

	public void deleteRecords(String dataSetId, RowIds rowIds) {
		try {
			DataSet dataSet = getDataSetWrapper(dataSetId).getDataSet();
			getServerFacade().deleteRecordsInDataSet(getSessionToken(), dataSet, rowIds.getRowIds());
		} catch (CloverServerException e) {
			throw mapException(e);
		}
	}

	public void undeleteRecords(String dataSetId, RowIds rowIds) {
		try {
			DataSet dataSet = getDataSetWrapper(dataSetId).getDataSet();
			getServerFacade().undeleteRecordsInDataSet(getSessionToken(), dataSet, rowIds.getRowIds());
		} catch (CloverServerException e) {
			throw mapException(e);
		}
	}

	public void editRecords(String dataSetId, RowIds rowIds) {
		try {
			DataSet dataSet = getDataSetWrapper(dataSetId).getDataSet();
			getServerFacade().editRecordsInDataSet(getSessionToken(), dataSet, rowIds.getRowIds());
		} catch (CloverServerException e) {
			throw mapException(e);
		}
	}

	/**
	 * Paging comes from rowFilter: startIndex defaults to 0 and pageSize to 1000, so a request
	 * with neither returns rows 0 to 999. Sort columns are checked before searching, so an unknown
	 * one fails with a ConflictException. A search body without a filter is rejected, whereas no
	 * body at all means no filtering.
	 */
	public RowCollection searchRows(String dataSetId, RowSearch rowSearch, RowFilter2 rowFilter) {
		try {
			Long offset = rowFilter.getStartIndex().orElse(0L);
			DataSetSearchResult result;
			DataSet dataSet = getDataSetWrapper(dataSetId).getDataSet();
			OrderByBuilder orderBy = new OrderByBuilder(toFilterColumns(rowFilter, dataSet));

			// without a search body all rows are returned
			if (rowSearch == null) {
				result = getServerFacade().searchDataSetRecords(getSessionToken(),
						dataSetId, new RowFilter(null), orderBy,
						offset, rowFilter.getPageSize().orElse(1000));
			} else {
				if (rowSearch.getFilter() == null) {
					throw new MessageException("Missing filter expression");
				}
				RowFilter.Condition2 filterExpression = toFilter(rowSearch.getFilter(), dataSet);
				RowFilter filter = new RowFilter(filterExpression);
				result = getServerFacade().searchDataSetRecords(getSessionToken(),
						dataSetId, filter, orderBy,
						offset, rowFilter.getPageSize().orElse(1000));
			}

			RowCollection rowCollection = new RowCollection();
			// Total counts all matching rows and page items only those returned; for example 2500
			// matches with startIndex 2000 and pageSize 1000 give total 2500 and page items 500.
			rowCollection.setAtTotalItems(result.getTotalCount());
			rowCollection.setAtPageItems((long) result.getRecords().size());
			rowCollection.setAtStartIndex(offset);

			for (DataSetRecord record : result.getRecords()) {
				rowCollection.addRowsItem(toCells(record, result.getModification(record), result.getLayout()));
			}

			return rowCollection;
		} catch (CloverServerException e) {
			throw mapException(e);
		}
	}

	/**
	 * Builds one cell per layout column in layout order, kept by the LinkedHashMap, leaving out
	 * the MESSAGES column whose content is spread over the cells instead. The message JSON is an
	 * object keyed by column name, e.g. {"price": {"messageText": ..., "suggestions": [...]}}; a
	 * column without a key gets no message, and a null or empty MESSAGES value means none at all.
	 * modifications may be null, giving no cell a last modification.
	 */
	private Map<String, Cell> toCells(DataSetRecord record, ColumnModifications modifications, DataSetLayout layout) {
		Map<String, Cell> result = new LinkedHashMap<>();

		// per-column messages are stored as JSON in a system column
		String messages = (String) record.getColumnValue(SystemColumn.MESSAGES.getName());

		JsonNode messagesJson = null;
		if (!StringUtils.isEmpty(messages)) {
			try {
				messagesJson = JSON_READER.readTree(messages);
			} catch (IOException e) {
				// Malformed message JSON fails the whole search; searchRows hands this exception
				// to mapException, which finds no known cause and returns it unchanged.
				throw new CloverServerException("Cannot parse row messages", e);
			}
		}

		for (ColumnMetadata columnMetadata : layout.getColumns()) {
			if (columnMetadata.getName().equals(SystemColumn.MESSAGES.getName())) {
				continue;
			}

			Serializable value = record.getColumnValue(columnMetadata.getName());
			Modification modification = modifications == null ? null : modifications.getModification(columnMetadata.getName());
			// Each column's entry is cast to ObjectNode, so entries must be JSON objects.
			ObjectNode columnMessage = messagesJson == null ? null : (ObjectNode) messagesJson.get(columnMetadata.getName());

			result.put(columnMetadata.getName(), toCell(columnMetadata.getType(), value, modification, columnMessage));
		}

		return result;
	}

	private Cell toCell(ColumnMetadataType columnMetadataType, Serializable value, Modification modification, ObjectNode message) {
		Cell result = new Cell();

		result.setValue(formatValue(value));
		result.setLastModification(toLastModification(modification));
		result.setMessage(toCellMessage(message, columnMetadataType));

		return result;
	}

	/**
	 * messageText is read without a null check, so each message object needs that key; suggestions
	 * are optional and a missing array gives a null list.
	 */
	private CellMessage toCellMessage(ObjectNode message, ColumnMetadataType type) {
		if (message == null) {
			return null;
		}

		CellMessage result = new CellMessage();

		result.setMessageText(message.get("messageText").asText());
		result.setSuggestions(toSuggestions((ArrayNode) message.get("suggestions"), type));

		return result;
	}

	/**
	 * Each suggestion value is stored as text, converted to the column's engine type and then
	 * passed to formatValue, so suggestions use the same string form as cell values; a decimal
	 * suggestion, for instance, comes back in plain notation. A suggestion without a value keeps
	 * only its label.
	 */
	private List<CellSuggestion> toSuggestions(ArrayNode suggestions, ColumnMetadataType type) {
		if (suggestions == null) {
			return null;
		}

		DataFieldType columnType = ColumnMetadataType.toEngineType(type);
		List<CellSuggestion> result = new ArrayList<>();

		for (int i = 0; i < suggestions.size(); i++) {
			ObjectNode suggestion = (ObjectNode) suggestions.get(i);

			CellSuggestion resultSuggestion = new CellSuggestion();
			resultSuggestion.setLabel(suggestion.get("label").asText());
			JsonNode value = suggestion.get("value");
			if (value != null) {
				Object parsedValue = DataManagerUtils.stringToValue(value.asText(), columnType);
				resultSuggestion.setValue(formatValue((Serializable) parsedValue));
			}

			result.add(resultSuggestion);
		}

		return result;
	}

	/**
	 * A cell with no modification entry gets null; the timestamp is formatted with the shared date
	 * pattern.
	 */
	private CellLastModification toLastModification(Modification modification) {
		if (modification == null) {
			return null;
		}

		CellLastModification result = new CellLastModification();

		result.setModifiedBy(modification.getFullName());
		result.setModifiedTime(formatValue(modification.getTimestamp()));

		return result;
	}

	/**
	 * Keeps request order, so the first order is the primary sort key; the metadata lookup result
	 * is discarded and serves only as an existence check.
	 */
	private List<SortKey> toFilterColumns(RowFilter2 rowFilter, DataSet dataSet) {
		List<SortKey> columns = new ArrayList<>();

		for (RowFilter2.Order item : rowFilter.getOrders()) {
			// fails when the column does not exist
			getColumnMetadata(item.getColumn(), dataSet.getLayout(), dataSet.getCode());
			columns.add(new SortKey(item.getColumn(), item.isAscending()));
		}

		return columns;
	}

	/**
	 * NumberFormatException extends IllegalArgumentException, so a malformed number inside a
	 * comparison value is reported with the same message as a malformed expression.
	 */
	private Condition2 toFilter(List<Object> filterDefinition, DataSet dataSet) {
		try {
			return new RowFilterBuilder(dataSet.getLayout(), dataSet.getCode()).build(filterDefinition);
		} catch (IllegalArgumentException e) {
			throw new MessageException("Could not parse value", e);
		}
	}

	/**
	 * Shared by sorting and filtering so an unknown column yields the same ConflictException
	 * naming the data set code.
	 */
	private ColumnMetadata getColumnMetadata(String columnName, DataSetLayout layout, String dataSetCode) {
		ColumnMetadata columnMetadata = layout.getColumnsMap().get(columnName);
		if (columnMetadata == null) {
			throw new ConflictException("Column " + StringUtils.apostrophe(columnName) + " was not found in Data Set " + StringUtils.apostrophe(dataSetCode));
		}

		return columnMetadata;
	}

	/**
	 * Builds a row filter from a nested list expression, e.g. [column, operator, value]
	 * or a group of such conditions joined by a group operator.
	 */
	private class RowFilterBuilder {

		private DataSetLayout layout;
		private String code;

		RowFilterBuilder(DataSetLayout layout, String code) {
			this.layout = layout;
			this.code = code;
		}

		/**
		 * The top level is a comparison only when its second element is a known comparison
		 * operator; anything else is handled as a group, so a bare list such as [c1] becomes a
		 * one-member AND group.
		 */
		public Condition2 build(List<Object> condition) {
			if (isComparison(condition)) {
				return comparisonFilter(condition);
			} else {
				return groupFilter(condition);
			}
		}

		private boolean isComparison(List<?> condition) {
			if (condition.size() >= 2
					&& condition.get(1) instanceof String
					&& ComparisonOperator.tryValue((String) condition.get(1)).isPresent()) {
				return true;
			}
			return false;
		}

		/**
		 * A comparison is exactly [column, operator, value], all strings; the value is parsed with
		 * the column's type, so the filter holds typed values rather than text.
		 */
		private ColumnComparison comparisonFilter(List<?> condition) {
			if (condition.size() != 3) {
				throw new IllegalArgumentException("Illegal condition '" + condition.toString() + "'");
			}

			for(Object item : condition) {
				if(!(item instanceof String)) {
					throw new IllegalArgumentException("Unsupported condition expression '" + item.toString() + "'");
				}
			}

			String columnName = (String) condition.get(0);
			ColumnMetadata columnMetadata = getColumnMetadata(columnName, layout, code);

			ColumnComparison result = new ColumnComparison(columnMetadata);
			result.setColumnName(columnName);
			result.setOperator(ComparisonOperator.fromValue((String) condition.get(1)));
			result.setValue(parseValue((String) condition.get(2), columnMetadata));

			return result;
		}

		/**
		 * Used only for nested lists: unlike build, a nested list must name a group operator in
		 * its second position or it is rejected.
		 */
		private boolean isGroup(List<?> condition) {
			if (condition.size() >= 2
					&& condition.get(1) instanceof String
					&& GroupOperator.tryValue((String) condition.get(1)).isPresent()) {
				return true;
			}

			return false;
		}

		/**
		 * Walks a list such as [c1, OP, c2, OP, c3], adding sub-lists as conditions and reading
		 * strings as the group operator. The same operator may repeat, but a second different one
		 * throws, so mixing operators needs explicit nesting such as [[c1, OP1, c2], OP2, c3].
		 */
		private GroupCondition groupFilter(List<?> condition) {
			GroupCondition result = new GroupCondition();

			for (Object c : condition) {
				if (c instanceof List<?>) {
					List<?> subCondition = (List<?>) c;
					if (isComparison(subCondition)) {
						result.addCondition(comparisonFilter(subCondition));
					} else if (isGroup(subCondition)) {
						result.addCondition(groupFilter(subCondition));
					} else {
						throw new IllegalArgumentException("Illegal condition '" + c.toString() + "'");
					}
				} else if (c instanceof String) {
					// mixing different group operators on one level is not supported
					GroupOperator operator = GroupOperator.fromValue((String) c);
					if (result.getOperator() == null || result.getOperator() == operator) {
						result.setOperator(operator);
					} else {
						throw new IllegalArgumentException("Unsupported operator usage '" + condition.toString() + "'");
					}
				} else {
					throw new IllegalArgumentException("Unsupported condition expression '" + c.toString() + "'");
				}
			}

			// A group with no operator string, e.g. a top-level [c1, c2], defaults to AND.
			if (result.getOperator() == null) {
				result.setOperator(GroupOperator.AND);
			}

			return result;
		}

	}

}
