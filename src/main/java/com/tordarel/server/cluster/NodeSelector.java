package com.tordarel.server.cluster;

import java.util.List;

/**
 * An interface of simple strategy for choosing execution node.
 */
public interface NodeSelector {

    /**
     * @param excludedNodes
     * @return name of chosen node
     */
    String selectNode(String... excludedNodes);
    
    /**
     * @param avoidSuspended
     * @param excludedNodes
     * @return name of chosen node
     */
    String selectNode(boolean avoidSuspended, String... excludedNodes);
    
    /**
     * @return ids of ready nodes in the order preferred for execution
     */
    public List<String> selectNodes();
}
