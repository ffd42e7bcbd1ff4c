package com.tordarel.server.cluster;

import com.tordarel.commons.Comparators;
import com.tordarel.server.facade.api.resp.NodeInfoHolder;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A Serializable Comparator for {@link NodeInfoHolder} objects based on their nodeRunId. The node with the latest nodeRunId will be the lowest in order.
 */
public class NodeRunIdComparator implements Serializable, Comparator<NodeInfoHolder> {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(NodeInfoHolder node1, NodeInfoHolder node2) {
        // The arguments are swapped so that the order is descending. The third argument is passed
        // through to nullSafeCompare for null handling.
        return Comparators.nullSafeCompare(node2.getNodeRunId(), node1.getNodeRunId(), true);
    }

}
