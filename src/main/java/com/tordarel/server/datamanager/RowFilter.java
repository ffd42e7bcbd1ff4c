/*
 * Builds a parameterized SQL WHERE clause from a tree of conditions, where ColumnComparison leaves
 * compare one column with one value and GroupCondition nodes join their children with AND or OR.
 * Each toWhereClause call walks the tree depth-first with its own QueryContext. Each leaf stores
 * its value under a fresh alias in the caller's parameter map and emits a named placeholder, so
 * the returned text and the filled map belong together.
 */
package com.tordarel.server.datamanager;

import com.tordarel.server.datamanager.DataSetLayout.ColumnMetadataType;
import com.tordarel.server.datamanager.schema.SqlSchemaDialect;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class RowFilter {

    private Condition2 condition;

    public RowFilter(Condition2 c) {
        this.condition = c;
    }

    public String toWhereClause(SqlSchemaDialect dialect, Map<String, Object> parameters) {
        // A missing condition or a top-level group with no children yields an empty string, so
        // callers can append the result unconditionally. The leading space in " WHERE " serves the
        // same purpose.
        if (condition == null || (condition instanceof GroupCondition && ((GroupCondition) condition).getConditions().isEmpty())) {
            return "";
        }
        // The new context restarts alias numbering at zero and writes into the map the caller
        // passed in.
        QueryContext context = new QueryContext(dialect, parameters);
        return " WHERE " + condition.toSql(context);
    }

    public static interface Condition2 {

        // "WHERE" is not included
        String toSql(QueryContext context);

    }

    public static enum ComparisonOperator {

        EQ("="),
        NEQ("<>"),
        GT(">"),
        GTEQ(">="),
        LT("<"),
        LTEQ("<="),
        STARTSWITH("startswith"),
        ENDSWITH("endswith"),
        CONTAINS("contains"),
        NOTCONTAINS("notcontains");

        private String value;

        private ComparisonOperator(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches the symbol, not the constant name, ignoring case: ">=" gives GTEQ and
         * "StartsWith" gives STARTSWITH. Null or unknown text gives an empty Optional.
         */
        public static Optional<ComparisonOperator> tryValue(String value) {
            for (ComparisonOperator op : ComparisonOperator.values()) {
                if (op.value.equalsIgnoreCase(value)) {
                    return Optional.of(op);
                }
            }
            return Optional.empty();
        }

        public static ComparisonOperator fromValue(String value) {
            // Uses the same lookup but throws IllegalArgumentException quoting the rejected text.
            return ComparisonOperator.tryValue(value).orElseThrow(() -> new IllegalArgumentException("Unexpected value '" + value + "'"));
        }
    }

    /*
     * <= <COLUMN NAME> < COMPARISON OPERATOR > <VALUE>
     */
    public static class ColumnComparison implements Condition2 {

        /**
         * The column's type decides how the value is rewritten and which operator is used.
         * columnName is set separately and is what appears in the SQL and in the alias.
         */
        private final DataSetLayout.ColumnMetadata column;
        private String columnName;
        private ComparisonOperator operator;

        private Serializable value;

        public ColumnComparison(DataSetLayout.ColumnMetadata column) {
            this.column = column;
        }

        public void setColumnName(String columnName) {
            this.columnName = columnName;
        }

        public void setOperator(ComparisonOperator operator) {
            this.operator = operator;
        }

        public void setValue(Serializable value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return "( " + (columnName != null ? columnName : "<not set>") + " "
                    + (operator != null ? operator.getValue() : "<not set>") + " " + (value != null ? value : "<not set>")
                    + " )";
        }

        @Override
        public String toSql(QueryContext context) {
            // Operator and column must be set before rendering. The alias is the column name plus
            // the context counter, e.g. the first leaf on price gets price0 and the next leaf on
            // price gets price1.
            String alias = context.nextAlias(columnName);
            Serializable val = value;
            // For string columns the pattern operators wrap the value's text in % wildcards:
            // CONTAINS with abc binds %abc% and STARTSWITH binds abc%.
            if (column.getType() == ColumnMetadataType.STRING) {
                switch (operator) {
                    case STARTSWITH:
                        val = value + "%";
                        break;
                    case ENDSWITH:
                        val = "%" + value;
                        break;
                    case CONTAINS:
                    case NOTCONTAINS:
                        val = "%" + value + "%";
                        break;
                }
            } else if (column.getType() == ColumnMetadataType.DATE) {
                // Date columns expect an Instant value, which the dialect converts before binding.
                // Other column types bind the value unchanged.
                val = context.dialect.toTimestamp((Instant) value);
            }
            context.parameters.put(alias, val);
            // string comparisons use LIKE / NOT LIKE instead of "=" / "<>"
            String op = operator.getValue();
            // Pattern operators map to LIKE or NOT LIKE for any column type, but only string
            // columns got % added above.
            switch (operator) {
                case STARTSWITH:
                case ENDSWITH:
                case CONTAINS:
                    op = "LIKE";
                    break;
                case NOTCONTAINS:
                    op = "NOT LIKE";
                    break;
                case EQ:
                    if (column.getType() == ColumnMetadataType.STRING) {
                        op = "LIKE";
                    }
                    break;
                case NEQ:
                    if (column.getType() == ColumnMetadataType.STRING) {
                        op = "NOT LIKE";
                    }
                    break;
            }
            // Gives e.g. ( <dialect-quoted price> >= :price0 ), with the value already stored in
            // the map under price0.
            return "( " + context.dialect.quoteIdentifier(columnName) + " " + op + " :" + alias + " )";
        }

    }

    public static enum GroupOperator {

        AND("and"),
        OR("or");

        private String value;

        private GroupOperator(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static Optional<GroupOperator> tryValue(String value) {
            for (GroupOperator op : GroupOperator.values()) {
                // Ignores case, so "AND", "And" and "and" all give AND.
                if (op.value.equalsIgnoreCase(value)) {
                    return Optional.of(op);
                }
            }
            return Optional.empty();
        }

        public static GroupOperator fromValue(String value) {
            return GroupOperator.tryValue(value).orElseThrow(() -> new IllegalArgumentException("Unexpected value '" + value + "'"));
        }
    }

    /*
     * <= <OPERATOR> ( <ColumnComparison | GroupCondition>, <ColumnComparison |
     * GroupCondition>, ..., <ColumnComparison | GroupCondition> )
     */
    public static class GroupCondition implements Condition2 {

        private GroupOperator operator;
        /**
         * getConditions returns this same list, so changes made through it alter what toSql
         * renders.
         */
        private List<Condition2> conditions = new ArrayList<>();

        public GroupCondition() {
        }

        public GroupOperator getOperator() {
            return operator;
        }

        public void setOperator(GroupOperator operator) {
            this.operator = operator;
        }

        public List<Condition2> getConditions() {
            return conditions;
        }

        public void addCondition(Condition2 c) {
            this.conditions.add(c);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(this.operator != null ? this.operator.getValue() : "<not set>");

            sb.append(" (");
            for (Condition2 child : conditions) {
                sb.append("\n  "); // indent
                sb.append(child.toString());
            }
            sb.append("\n)");

            return sb.toString();
        }

        @Override
        public String toSql(QueryContext context) {
            StringBuilder sb = new StringBuilder();
            sb.append("( ");
            // Children render in list order against the shared context, so alias numbers keep
            // counting across the whole tree. The operator goes only between children: AND over
            // two leaves gives ( ( a ) AND ( b ) ), and a single child never reads the operator.
            for (int i = 0; i < conditions.size(); i++) {
                sb.append(conditions.get(i).toSql(context));
                if (i < (conditions.size() - 1)) {
                    sb.append(" " + operator.getValue().toUpperCase() + " ");
                }
            }
            sb.append(" )");

            return sb.toString();
        }
    }

    private static class QueryContext {
        private final SqlSchemaDialect dialect;
        private final Map<String, Object> parameters;

        private QueryContext(SqlSchemaDialect dialect, Map<String, Object> parameters) {
            this.dialect = dialect;
            this.parameters = parameters;
        }

        /**
         * Belongs to one context, so aliases are unique within one toWhereClause call but repeat
         * across calls.
         */
        private int counter = 0;

        private String nextAlias(String columnName) {
            return columnName + counter++;
        }
    }
}
