package com.tordarel.server.cluster;

import com.tordarel.commons.Comparators;
import com.tordarel.server.facade.api.resp.NodeInfoHolder;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.Comparator;
import java.util.Set;

/**
 * A comparator for {@link NodeInfoHolder}. This comparator chains three criteria, applied in this order:
 * <ul>
 * <li>the number of async accessible nodes</li>
 * <li>the number of sync accessible nodes</li>
 * <li>the time when the node joined the cluster</li>
 * </ul>
 */
@SuppressFBWarnings("SE_COMPARATOR_SHOULD_BE_SERIALIZABLE")
public class NodeInfoHolderComparator implements Comparator<NodeInfoHolder> {

    private Comparator<NodeInfoHolder> chainedComparator;

    /**
     * Nodes are ordered by async accessibility first, then sync accessibility, then run id. The
     * criteria are not applied in reverse.
     */
    public NodeInfoHolderComparator(Set<String> leastAccessibleNodes) {
        /* the leastAccessibleNodes parameter is not used by the comparator */
        this.chainedComparator = Comparators.chained(
                new AsyncAccessibleComparator(),
                new SyncAccessibleComparator(),
                new NodeRunIdComparator()
        );
    }

    @Override
    public int compare(NodeInfoHolder node1, NodeInfoHolder node2) {
        return chainedComparator.compare(node1, node2);
    }

    /**
     * A subcomparator of {@link NodeInfoHolderComparator} which compares the number of async accessible nodes.
     * The node with the lower number of async accessible nodes will be the lower in order.
     */
    private static class AsyncAccessibleComparator implements Comparator<NodeInfoHolder> {

        @Override
        public int compare(NodeInfoHolder node1, NodeInfoHolder node2) {
            Collection<String> asyncAccessibleNodes1 = node1.getAsyncAccessibleNodes();
            Collection<String> asyncAccessibleNodes2 = node2.getAsyncAccessibleNodes();
            // Only the sizes of the collections are compared, not their contents. Both getters
            // must return non-null collections.
            return Integer.compare(asyncAccessibleNodes1.size(), asyncAccessibleNodes2.size());
        }

    }

    /**
     * A subcomparator of {@link NodeInfoHolderComparator} which compares the number of sync accessible nodes.
     * The node with the lower number of sync accessible nodes will be the lower in order.
     */
    private static class SyncAccessibleComparator implements Comparator<NodeInfoHolder> {

        @Override
        public int compare(NodeInfoHolder node1, NodeInfoHolder node2) {
            Collection<String> syncAccessibleNodes1 = node1.getSyncAccessibleNodes();
            Collection<String> syncAccessibleNodes2 = node2.getSyncAccessibleNodes();
            return Integer.compare(syncAccessibleNodes1.size(), syncAccessibleNodes2.size());
        }

    }

}
