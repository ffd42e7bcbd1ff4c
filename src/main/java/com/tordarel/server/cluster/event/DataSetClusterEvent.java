package com.tordarel.server.cluster.event;

import com.tordarel.server.persistent.DataSet;

/**
 * Cluster event for dataset changes.
 *
 */
public class DataSetClusterEvent extends ClusterEvent {

    private static final long serialVersionUID = 1L;
    /**
     * Not final, unlike some sibling events, though only the constructor assigns it.
     */
    private DataSet dataSet;
    private boolean recreate;
    private boolean refresh;
    private boolean purge;

    /**
     * Constructs dataset cluster event.
     * @param sourceName
     * @param dataSet dataset that has been changed
     * @param recreate dataset recreate request
     * @param refresh dataset refresh request
     * @param purge dataset purge request
     */
    public DataSetClusterEvent(String sourceName, DataSet dataSet, boolean recreate, boolean refresh, boolean purge) {
        // The three flags are independent; nothing here stops recreate, refresh and purge from all
        // being true at once.
        super(sourceName);
        this.dataSet = dataSet;
        this.recreate = recreate;
        this.refresh = refresh;
        this.purge = purge;
    }

    /**
     * @return dataset recreate request
     */
    public boolean isRecreate() {
        return recreate;
    }

    /**
     * @return dataset refresh request
     */
    public boolean isRefresh() {
        return refresh;
    }

    /**
     * @return dataset purge request
     */
    public boolean isPurge() {
        return purge;
    }

    /**
     * @return dataset that has been changed
     */
    public DataSet getDataSet() {
        return dataSet;
    }
}
