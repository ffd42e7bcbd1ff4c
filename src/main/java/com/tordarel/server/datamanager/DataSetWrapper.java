/*
 * The data set is fixed at construction and has no setter. Stats stay null until setStats attaches
 * them, so readers must handle a wrapper that has no stats yet.
 */
package com.tordarel.server.datamanager;

import com.tordarel.server.persistent.DataSet;

import java.io.Serializable;

/**
 * Holds a DataSet together with its stats.
 */
public class DataSetWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private DataSet dataSet;

    private DataSetStats stats;

    public DataSetWrapper(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public DataSetStats getStats() {
        return stats;
    }

    public void setStats(DataSetStats stats) {
        this.stats = stats;
    }

}
