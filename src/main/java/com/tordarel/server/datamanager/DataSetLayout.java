/*
 * Holds the ordered column definitions of a data set and converts column types and visibility
 * between the API model, storage and the engine. The list order determines the order of the
 * name-keyed map. A copy clones every column, so the new layout's list and column objects are
 * separate from the original's.
 */
package com.tordarel.server.datamanager;

import com.tordarel.server.api.datamanager.generated.v1.model.ColumnType;
import com.tordarel.server.persistent.CopySupport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetel.metadata.DataFieldType;

/**
 * Metadata of columns in data set.
 *
 */
public class DataSetLayout implements CopySupport<DataSetLayout>, Serializable {

	private static final long serialVersionUID = -1L;

	/**
	 * Starts empty; setColumns keeps the caller's list itself, so later changes to that list show
	 * here.
	 */
	private List<ColumnMetadata> columns = new ArrayList<>();

	public List<ColumnMetadata> getColumns() {
		return columns;
	}

	public void setColumns(List<ColumnMetadata> columns) {
		this.columns = columns;
	}

	/**
	 * Columns keyed by name, in the order of the column list.
	 */
	public Map<String, ColumnMetadata> getColumnsMap() {
		// Rebuilt on each call. If a name appears twice, the later column replaces the earlier
		// one, but the key keeps its first position.
		Map<String, ColumnMetadata> columnMap = new LinkedHashMap<>();
		for (ColumnMetadata metadata : columns) {
			columnMap.put(metadata.getName(), metadata);
		}
		return columnMap;
	}

	@Override
	public DataSetLayout createCopy() {
		DataSetLayout result = new DataSetLayout();
		// Each column's fields are strings, enums or booleans, so the shallow clone of each column
		// still gives a fully separate copy.
		result.columns = columns.stream().map(c -> c.createCopy()).collect(Collectors.toList());
		return result;
	}

	public static class ColumnMetadata implements CopySupport<ColumnMetadata>, Serializable, Cloneable {

		private static final long serialVersionUID = 1L;

		private String name;
		private String label;
		private ColumnMetadataType type;
		private String description;
		private boolean editable;
		private boolean system;
		private ColumnVisibility visibility;
		private String listName;

		/**
		 * Column name compatible with SQL identifiers, key in database.
		 */
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public ColumnMetadataType getType() {
			return type;
		}

		public void setType(ColumnMetadataType type) {
			this.type = type;
		}

		/**
		 * Display label
		 */
		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		/**
		 * Detailed description (tooltip)
		 */
		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		/**
		 * Editable for users
		 */
		public boolean isEditable() {
			return editable;
		}

		public void setEditable(boolean editable) {
			this.editable = editable;
		}

		/**
		 * System column, see {@link com.tordarel.server.datamanager.schema.SystemColumn}
		 */
		public boolean isSystem() {
			return system;
		}

		public void setSystem(boolean system) {
			this.system = system;
		}

		public ColumnVisibility getVisibility() {
			return visibility;
		}

		public void setVisibility(ColumnVisibility visibility) {
			this.visibility = visibility;
		}

		public String getListName() {
			return listName;
		}

		public void setListName(String listName) {
			this.listName = listName;
		}

		@Override
		public ColumnMetadata createCopy() {
			ColumnMetadata result;
			try {
				result = (ColumnMetadata) clone();
			} catch (CloneNotSupportedException e) {
				// The class implements Cloneable, so this exception cannot occur; it is wrapped
				// only to satisfy the checked signature.
				throw new RuntimeException(e);
			}
			return result;
		}

	}

	public static enum ColumnMetadataType {
		BOOLEAN, DATE, DECIMAL, LONG, STRING;

		/**
		 * The API's INTEGER maps to LONG, and every other constant maps to the one of the same
		 * name; toApiType performs the reverse mapping.
		 */
		public static ColumnMetadataType fromApiType(ColumnType apiType) {
			switch(apiType) {
			case BOOLEAN:
				return BOOLEAN;
			case DATE:
				return DATE;
			case DECIMAL:
				return DECIMAL;
			case INTEGER:
				return LONG;
			case STRING:
				return STRING;
			default:
				throw new IllegalArgumentException("unknown type: " + apiType.name());
			}
		}

		public static ColumnType toApiType(ColumnMetadataType columnType) {
			switch(columnType) {
			case BOOLEAN:
				return ColumnType.BOOLEAN;
			case DATE:
				return ColumnType.DATE;
			case DECIMAL:
				return ColumnType.DECIMAL;
			case LONG:
				return ColumnType.INTEGER;
			case STRING:
				return ColumnType.STRING;
			default:
				throw new IllegalArgumentException("unknown type: " + columnType.name());
			}
		}

		/**
		 * Gives the engine type used to render values as text, for example for the old and new
		 * values in audit rows.
		 */
		public static DataFieldType toEngineType(ColumnMetadataType columnType) {
			switch(columnType) {
			case BOOLEAN:
				return DataFieldType.BOOLEAN;
			case DATE:
				return DataFieldType.DATE;
			case DECIMAL:
				return DataFieldType.DECIMAL;
			case LONG:
				return DataFieldType.LONG;
			case STRING:
				return DataFieldType.STRING;
			default:
				throw new IllegalArgumentException("unknown type: " + columnType.name());
			}
		}
	}

	public static enum ColumnVisibility {
		VISIBLE_BY_DEFAULT, HIDDEN_BY_DEFAULT, NEVER_VISIBLE;

		public static ColumnVisibility fromApiType(com.tordarel.server.api.datamanager.generated.v1.model.ColumnVisibility apiType) {
			// Matches by constant name, so every API constant needs a namesake here, or valueOf
			// throws IllegalArgumentException.
			return valueOf(apiType.name());
		}

		public static com.tordarel.server.api.datamanager.generated.v1.model.ColumnVisibility toApiType(ColumnVisibility columnVisibility) {
			// Converts back through the constant name, so both enums must use the same names.
			return com.tordarel.server.api.datamanager.generated.v1.model.ColumnVisibility.fromValue(columnVisibility.name());
		}
	}

}
