/*
 * Describes one result column as a JAXB-mapped XML type whose elements are written in the
 * propOrder sequence. JAXB reads and writes the fields directly because the access type is FIELD.
 * Only name is marked required; every other element is optional.
 */
package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Metadata of one result column, as read from the JDBC ResultSetMetaData.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ColumnMetadata", propOrder = {
    "name",
    "label",
    "sqlType",
    "typeName",
    "displaySize",
    "precision",
    "scale",
    "nullable",
    "tableName"
})
public class ColumnMetadata {

    // This is the only element the schema marks as required; label and tableName may be null.
    @XmlElement(required = true)
    protected String name;
    protected String label;
    // sqlType and the other int fields cannot hold null, so an element missing from the XML leaves
    // them at 0, which cannot be told apart from a real 0.
    protected int sqlType;
    protected String typeName;
    protected int displaySize;
    protected int precision;
    protected int scale;
    // Kept as an int rather than a boolean, so it can carry more than two states.
    protected int nullable;
    protected String tableName;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String value) {
        this.label = value;
    }

    public int getSqlType() {
        return sqlType;
    }

    public void setSqlType(int value) {
        this.sqlType = value;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String value) {
        this.typeName = value;
    }

    public int getDisplaySize() {
        return displaySize;
    }

    public void setDisplaySize(int value) {
        this.displaySize = value;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int value) {
        this.precision = value;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int value) {
        this.scale = value;
    }

    public int getNullable() {
        return nullable;
    }

    public void setNullable(int value) {
        this.nullable = value;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String value) {
        this.tableName = value;
    }

}
