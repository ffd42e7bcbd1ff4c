/*
 * Backs the node monitoring page: it keeps the node the user picked in the cluster tree and the
 * checkbox states of the node table, and feeds the page with data for that node.
 * getSelectedClusterNode turns the stored choice into the current holder from the cluster status,
 * and most getters build on it (stats, event listeners, user accesses, jobs, status history,
 * messages). Several lists are cached in requestScopeController, so they are built at most once
 * per request. Action methods kill jobs, suspend or resume nodes, toggle flags and reset caches.
 * After changing server state they call requestScopeController.resetInternalStatus so later reads
 * in the request fetch fresh status.
 */
package com.tordarel.server.web.gui;

import com.tordarel.commons.collections.MapEntry;
import com.tordarel.server.Msg;
import com.tordarel.server.facade.api.commands.JobFilter;
import com.tordarel.server.facade.api.commands.SuspendCommand;
import com.tordarel.server.facade.api.listing.NodeStatusFilter;
import com.tordarel.server.facade.api.listing.NodeStatusOrder;
import com.tordarel.server.facade.api.listing.UserAccessFilter;
import com.tordarel.server.facade.api.misc.JobInfo;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.facade.api.resp.NodeInfoHolder;
import com.tordarel.server.facade.api.resp.NodeStats;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.NodeStatus;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;
import com.tordarel.server.security.UserAccess;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.web.gui.helpers.GuiViewHelper;
import com.tordarel.server.web.gui.tree.TypedTreeNode2;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.event.AjaxBehaviorEvent;
import javax.faces.event.PhaseId;
import javax.servlet.http.Cookie;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetel.util.string.UnicodeBlanks;
import org.primefaces.component.selectbooleancheckbox.SelectBooleanCheckbox;
import org.primefaces.event.NodeSelectEvent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

/**
 * The facades, controllers and message bean used throughout come from BaseController; every server
 * call passes the session token of loginController.
 */
public class NodeMonitorBean extends BaseController {

    private static final long serialVersionUID = -8611199305805706942L;

    private static final Logger logger = Logger.getLogger(NodeMonitorBean.class);

    /**
     * Message keys below are either resolved to text right away through Msg.getMsg or carried as
     * keys inside Message.createKeyMsg, depending on the caller.
     */
    private static final String nodeStatusRecordNotFoundKey = "MSG_ERR_NODE_STATUS_RECORD_NOT_FOUND";
    private static final String syncConnectionBrokenKey = "MSG_ERR_SYNC_CONNECTION_TO_NODE_BROKEN";
    private static final String asyncMessagingBrokenKey = "MSG_ERR_ASYNC_MESSAGING_WITH_NODE_BROKEN";
    private static final String asyncJgroupsConfigKey = "MSG_ERR_ASYNC_MESSAGING_JGROUP_CONFIG";
    private static final String nodeRunRecordNotFoundKey = "MSG_ERR_NODE_RUN_RECORD_NOT_FOUND";
    private static final String asyncNodeInfoNotFoundKey = "MSG_ERR_ASYNC_NODE_INFO_NOT_FOUND";
    private static final String syncNodeInfoNotFoundKey = "MSG_ERR_SYNC_NODE_INFO_NOT_FOUND";
    private static final String noNodeSelectedKey = "MSG_NO_NODE_SELECTED";
    private static final String suspendNodeRequestKey = "MSG_REQUEST_FOR_SUSPEND_NODE";
    private static final String resumeNodeRequestKey = "MSG_REQUEST_FOR_RESUME_NODE";
    private static final String debugInfoEnabledKey = "MSG_DEBUF_INFO_ENABLED";
    private static final String debugInfoDisabledKey = "MSG_DEBUF_INFO_DISABLED";
    private static final String pollingEnabledKey = "MSG_POLLING_ENABLED";
    private static final String pollingDisabledKey = "MSG_POLLING_DISABLED";
    private static final String cannotFilterDismissedKey = "MSG_CANNOT_FILTER_DISMISSED";

    /**
     * Checkbox state of the node table keyed by node id; stays null until
     * getTableSelectedNodeIdsMap first builds it with every current node mapped to true.
     */
    private Map<String, Boolean> tableSelectedNodeIdsMap;
    /**
     * State of the "select all" checkbox; isTableSelectedNodeAll forces it to false when the map
     * no longer covers exactly the current nodes.
     */
    private boolean tableSelectedNodeAll;
    /**
     * Node picked in the tree; null means the group node or nothing is picked, which switches
     * getViewMode to clusterGroup and makes getSelectedNodes fall back to the table checkboxes.
     */
    private NodeInfoHolder selectedNodeHolder;

    private TreeNode selectedNode;

    /**
     * Both flags are flipped only by the switch actions below; polling starts enabled.
     */
    private boolean showAdditionalDebugInfo;
    private boolean pollEnabled = true;

    /**
     * Yields null whenever no node can be resolved, for example with the cluster enabled and the
     * group node selected.
     */
    public TreeNode getLoaderCacheRoot() {
    	NodeInfoHolder selectedNode = getSelectedClusterNode();
    	if (selectedNode != null) {
    		return requestScopeController.getLoaderCacheRoot(selectedNode);
    	}
    	return null;
    }

    /**
     * The selected id (null when no single node is picked) is handed over so the tree is built
     * with that node marked.
     */
    public TypedTreeNode2<NodeInfoHolder> getClusterNodes() {
        return requestScopeController.getClusterNodes(getSelectedNodeId());
    }

    private String getSelectedNodeId() {
        if (selectedNodeHolder == null) {
            return null;
        }
        return selectedNodeHolder.getNodeId();
    }

    /**
     * Any tree node whose data is not a NodeInfoHolder, such as the group node, clears the
     * selection and so switches to the group view.
     */
    public void onNodeSelected(NodeSelectEvent event) {
        Object selectedData = event.getTreeNode().getData();
        if (selectedData instanceof NodeInfoHolder) {
            selectedNodeHolder = (NodeInfoHolder) selectedData;
        } else {
            selectedNodeHolder = null;
        }

        // Must run after selectedNodeHolder changes, because the flags are derived from
        // getSelectedNodeId.
        updateNodeSelection();
    }

    /**
     * Synchronizes the selection flags of the node tree with the currently selected node.
     */
    private void updateNodeSelection() {
        TypedTreeNode2<NodeInfoHolder> rootNode = getClusterNodes();
        // Flags are touched only when the root has exactly one child, the group node; with any
        // other shape the tree keeps its current flags.
        if (rootNode.getChildCount() == 1) {
            TypedTreeNode2<NodeInfoHolder> parentNode = rootNode.getTypedChildren().get(0);
            // the parent node is selected when no single node is selected
            parentNode.setSelected(getSelectedNodeId() == null);
            // only the child with the selected node id stays selected
            for (TypedTreeNode2<NodeInfoHolder> n : parentNode.getTypedChildren()) {
                // With no node selected, equals against null is false for every child, so only the
                // parent stays selected; with id "n2" selected, only the child whose id is "n2" is
                // selected.
                n.setSelected(n.getTypedData().getNodeId().equals(getSelectedNodeId()));
            }
        }
    }

    public String getViewMode() {
        if (requestScopeController.isClusterEnabled()) {
            return selectedNodeHolder == null ? "clusterGroup" : "clusterNode";
        }
        return "standaloneServer";
    }

    /**
     * Returns the current holder of the selected node (or of the local node when the cluster is disabled) from the cluster status,
     * falling back to the selected holder when no matching node run is found.
     */
    public NodeInfoHolder getSelectedClusterNode() {
        // The holder stored at selection time is used only for its node run id; the matching
        // holder from the cluster status is returned, so callers see the current data for that
        // run.
        Long nodeRunId = null;
        if (requestScopeController.isClusterEnabled()) {
            if (selectedNodeHolder == null) {
                return null; // only nodeId is known, we have to wait for node info, it is better to show nothing
            } else {
                nodeRunId = selectedNodeHolder.getNodeRunId();
            }
        } else {
            // In standalone mode the local node run is used, so a node is resolved even though
            // nothing was picked in the tree.
            nodeRunId = getLocalInternalStatus().getNodeRun().getId();
        }

        for (NodeInfoHolder node : getClusterInternalStatus().getClusterNodes()) {
            // Null run ids never match, and longValue is compared because == on two Long objects
            // would compare references.
            if (node.getNodeRunId() != null && nodeRunId != null && node.getNodeRunId().longValue() == nodeRunId.longValue()) {
                return node;
            }
        }

        // Reached when no run matched; in standalone mode selectedNodeHolder is usually null, so
        // this can return null.
        return selectedNodeHolder;
    }

    public List<NodeStats> getNodeStatsOfSelectedNode() {
        // FacesContext must be active, since the current phase is read from it.
        PhaseId currentPhase = FacesContext.getCurrentInstance().getCurrentPhaseId();
        // the stats are needed only for rendering, so the creation of the stats list is skipped in other phases
        if (!Objects.equals(PhaseId.RENDER_RESPONSE, currentPhase)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Creation of stats list skipped for phase: " + currentPhase.getName());
            }
            return Collections.emptyList();
        }

        NodeInfoHolder selectedClusterNode = getSelectedClusterNode();
        if (selectedClusterNode == null) {
            return Collections.emptyList();
        }

        Long nodeRunId = selectedClusterNode.getNodeRunId();
        // The cutoff comes from a per-run cookie when a run id exists; otherwise it is now minus
        // the configured interval, e.g. with 24 hours only stats from the last day pass.
        long nodeRunStatsTimestamp = nodeRunId != null ? getNodeRunStatsTimestamp(nodeRunId)
                : DateUtils.addHours(new Date(), -getNodeStatsInterval()).getTime();
        List<NodeStats> onlyNewStats = new ArrayList<>();
        for (NodeStats stats : selectedClusterNode.getStats()) {
            // Strictly greater, so a sample stamped exactly at the cutoff is dropped.
            if (stats.getLocalTimestamp() > nodeRunStatsTimestamp) {
                onlyNewStats.add(stats);
            }
        }
        return removeDuplicateStats(onlyNewStats);
    }

    public int getNodeStatsInterval() {
        try {
            // A missing property makes parseInt receive null and throw, which lands in the
            // fallback like any unparsable value.
            return Integer.parseInt(serverFacade.getConfigProperties().get("cluster.node.sendinfo.stats.interval"));
        } catch (Exception ex) {
            logger.error("Could not parse config property cluster.node.sendinfo.stats.interval", ex);
            // Fallback of 24 hours.
            return (int) TimeUnit.DAYS.toHours(1);
        }
    }

    private Long getNodeRunStatsTimestamp(long nodeRunId) {
        // Cookie name is "nodeRunStatsTime_" followed by the run id, e.g. nodeRunStatsTime_42; its
        // value is read as epoch milliseconds.
        Cookie stats = ((Cookie) FacesContext.getCurrentInstance().getExternalContext().getRequestCookieMap().get("nodeRunStatsTime_" + nodeRunId));
        if (stats != null) {
            try {
                return Long.parseLong(stats.getValue());
            } catch (Exception ex) {
                logger.error("Could not parse monitoring data stats timestamp cookie", ex);
            }
        }
        // without a usable cookie the stats of the last configured interval (in hours) are returned
        return DateUtils.addHours(new Date(), -getNodeStatsInterval()).getTime();
    }
    
    /**
     * Drops stats that have the same values as their direct predecessor.
     */
    private List<NodeStats> removeDuplicateStats(List<NodeStats> stats) {
        // Half the input size is only the initial capacity; the list grows if fewer stats are
        // dropped.
        int expectedSizeAfterRemoval = stats.size()/2;
        List<NodeStats> uniqueStats = new ArrayList<>(expectedSizeAfterRemoval);
        
        NodeStats previous = null;
        for (NodeStats current : stats) {
            // The first entry is always kept; each later one is compared with its direct
            // predecessor in the input, so values A, A, B, A yield A, B, A.
            if (previous == null) {
                uniqueStats.add(current);
            } else if (!previous.hasSameValues(current)) {
                uniqueStats.add(current);
            }
            previous = current;
        }
        
        return uniqueStats;
    }

    /**
     * Null means no node or no node info is available, while an empty list means the node reports
     * no listener map; callers can tell the two apart.
     */
    public List<AbstractEventListener> getActiveListenersForSelectedNode() {
        List<AbstractEventListener> activeListeners = new ArrayList<>();
        NodeInfoHolder selectedNodeHolder = getSelectedClusterNode();

        if (selectedNodeHolder == null) {
            return null;
        }
        NodeInfo nodeInfo = selectedNodeHolder.getNodeInfo();
        if (nodeInfo == null) {
            return null;
        }
        Map<AbstractEventListener.EventSourceType, List<Long>> activeEventListenersMap = nodeInfo.getActiveEventListenersMap();

        if (activeEventListenersMap == null) {
            return activeListeners;
        }

        for (List<Long> activeEventListeners : activeEventListenersMap.values()) {
            for (Long id : activeEventListeners) {
                // One facade call per listener id, across all event source types.
                activeListeners.add(serverFacade.getEventListener(loginController.getSessionToken(), id));
            }
        }

        return activeListeners;
    }

    public List<UserAccess> getUsersAccessForSelectedNode() {
        // A null cached value means the list has not been built in this request yet.
        List<UserAccess> usersAccesses = requestScopeController.getUserAccesses();
        if (usersAccesses == null) {
            usersAccesses = Collections.emptyList();
            String selectedNodeId = null;
            if (requestScopeController.isClusterEnabled()) {
                if (selectedNodeHolder == null) {
                    // This early return skips the cache, so later calls in the same request repeat
                    // the check.
                    return Collections.emptyList(); // only nodeId is known, we have to wait for node info, it is better to show nothing
                } else {
                    selectedNodeId = selectedNodeHolder.getNodeId();
                }
            } else {
                selectedNodeId = getLocalInternalStatus().getClusterNodeId();
            }
            UserAccessFilter filter = new UserAccessFilter();
            filter.setNodeId(selectedNodeId);
            try {
                Response<List<UserAccess>> response = serverFacade.getUsersAccesses(loginController.getSessionToken(), filter);
                if (response.isOk()) {
                    usersAccesses = response.getBean();
                    // Reverses, in place, the order in which the facade returned the accesses.
                    Collections.reverse(usersAccesses);
                } else {
                    // On failure or exception the empty list is still cached, so the facade is not
                    // queried again in this request.
                    messagesBean.addMessages(response.getMessages());
                }
            } catch (Exception ex) {
                messagesBean.addMessage(ex);
            }
            requestScopeController.setUserAccesses(usersAccesses);
        }
        return usersAccesses;
    }

    /**
     * Orders jobs by submit time, the earliest submitted first.
     */
    public static class JobSubmitTimeComparator implements Serializable, Comparator<JobInfo> {
        /**
         * Assumes every job has a submit date; a null one would throw here.
         */
        private static final long serialVersionUID = 1591199305805706458L;

        @Override
        public int compare(JobInfo o1, JobInfo o2) {
            return Long.compare(o1.getSubmitted().getTime(), o2.getSubmitted().getTime());
        }

    };

    /**
     * Built once per request and then served from requestScopeController.
     */
    public List<JobInfo> getListOfLongestRunningJobs() {
        List<JobInfo> jobs = requestScopeController.getLongestRunningJobs();
        if (jobs == null) {
            jobs = collectLongestRunningJobs();
            requestScopeController.setLongestRunningJobs(jobs);
        }
        return jobs;
    }

    private List<JobInfo> collectLongestRunningJobs() {
        NodeInfoHolder selectedNode = getSelectedClusterNode();
        // Done jobs are added after running jobs, so an entry with the same key in both maps ends
        // up as the done one.
        Map<String, JobInfo> allJobs = new HashMap<>();
        allJobs.putAll(getClusterInternalStatus().getRunningJobsInfo());
        allJobs.putAll(getClusterInternalStatus().getDoneJobsInfo());

        List<JobInfo> jobs = new ArrayList<>();
        if (selectedNode != null) {
            String selectedNodeId = selectedNode.getNodeId();
            for (JobInfo jobInfo : allJobs.values()) {
                // Jobs without a node id never match a selected node.
                if (selectedNodeId.equals(jobInfo.getNodeId())) { // if the job is run on selected node
                    jobs.add(jobInfo);
                }
            }
        } else {
            jobs.addAll(allJobs.values()); // no node selected, we want all jobs
        }
        // we want running and recently finished jobs (in last 15s)
        long finishedThreshold = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(15);
        List<JobInfo> unfinishedJobs = new ArrayList<>();
        for (JobInfo jobInfo : jobs) {
            // Jobs with a parent run id are skipped.
            if (jobInfo.getParentRunId() != null) { // only top level jobs, we don't want to see children of multijobs
                continue;
            }
            // Example: at now = 100000 ms the threshold is 85000, so a job finished at 84000 is
            // dropped while one finished at 90000 is kept.
            if (jobInfo.getFinished() != null && jobInfo.getFinished().getTime() <= finishedThreshold) {
                // job that has finished...
                continue;
            }
            unfinishedJobs.add(jobInfo);
        }

        // Permission filtering runs before sorting and truncation, so the 10 kept entries are all
        // visible to the user.
        List<JobInfo> visibleJobs = filterJobsByPermission(unfinishedJobs);
        // sort the list

        Collections.sort(visibleJobs, new JobSubmitTimeComparator());
        // the earliest submitted jobs are at the beginning, keep at most 10
        if (visibleJobs.size() > 10) {
            // subList returns a view backed by the sorted list, and that view is what gets cached.
            visibleJobs = visibleJobs.subList(0, 10);
        }
        return visibleJobs;
    }
    
    public List<JobInfo> getRunningJobsList() {
        return filterJobsByPermission(getClusterInternalStatus().getRunningJobsList());
    }

    /**
     * Unlimited permission passes every job, limited permission passes jobs whose sandbox code is
     * in the user's sandbox list, and a user with neither gets an empty list.
     */
    private List<JobInfo> filterJobsByPermission(Collection<JobInfo> jobs) {
        List<JobInfo> filteredJobs = new ArrayList<>();

        User user = loginController.getLoggedUser();

        if (user.hasPermission(Operation.running_jobs_list_unlimited)) {
            // the user can see all the jobs
            filteredJobs.addAll(jobs);
        } else if (user.hasPermission(Operation.running_jobs_list_limited)) {
            // the user must see only the jobs within sandboxes he has access to
            List<Sandbox> listSandboxes = serverFacade.getSandboxesList(loginController.getSessionToken());
            Set<String> sandboxesCodes = new HashSet<>();
            for (Sandbox sandbox : listSandboxes) {
                sandboxesCodes.add(sandbox.getCode());
            }
            for (JobInfo jobInfo : jobs) {
                if (sandboxesCodes.contains(jobInfo.getSandboxCode())) {
                    filteredJobs.add(jobInfo);
                }
            }
        }

        return filteredJobs;
    }

    /**
     * Null is returned when there is no node or no node run; the query passes paging arguments 0
     * and -1, unlike the limit of 10 used by getStatusHistoryLast10.
     */
    public List<NodeStatus> getStatusHistoryForSelectedNode() {
        NodeInfoHolder selectedNode = getSelectedClusterNode();
        if (selectedNode == null) {
            return null;
        }
        if (selectedNode.getNodeRunId() == null) {
            return null;
        }
        NodeStatusFilter filter = new NodeStatusFilter();
        filter.setNodeRunId(selectedNode.getNodeRunId());

        return serverFacade.findNodeStatuses(loginController.getSessionToken(), filter,
                new NodeStatusOrder(NodeStatusOrder.OrderBy.id, true), 0, -1);
    }

    public List<NodeStatus> getStatusHistoryLast10() {
        // In group mode no node filter is set, so the 10 records may come from any node.
        if ("clusterGroup".equals(getViewMode())) {
            return serverFacade.findNodeStatuses(loginController.getSessionToken(), new NodeStatusFilter(),
                    new NodeStatusOrder(NodeStatusOrder.OrderBy.id, true), 0, 10);
        }

        NodeInfoHolder selectedNodeHolder = getSelectedClusterNode();
        if (selectedNodeHolder == null || selectedNodeHolder.getNodeId() == null) {
            return Collections.emptyList();
        }

        NodeStatusFilter nodeStatusFilter = new NodeStatusFilter();
        nodeStatusFilter.setNodeId(selectedNodeHolder.getNodeId());
        return serverFacade.findNodeStatuses(loginController.getSessionToken(), nodeStatusFilter,
                new NodeStatusOrder(NodeStatusOrder.OrderBy.id, true), 0, 10);
    }

    /**
     * Returns a level of messages for red message icons.
     * 
     * @return error if any error message exists, warn if any warning exists, info otherwise
     */
    public Response.MessageType getErrorMessagesForSelectedNodeSeverity() {
        // Returns at the first error; otherwise a single warning lifts the result from info to
        // warn.
        List<Message> messages = getMessagesForSelectedNode();
        Response.MessageType result = Response.MessageType.info;

        for (Message message : messages) {
            if (message.getType() == Response.MessageType.error) {
                return Response.MessageType.error;
            }
            if (message.getType() == Response.MessageType.warn) {
                result = Response.MessageType.warn;
            }
            // we will not detect info level messages
        }

        return result;
    }

    public List<Message> getMessagesForSelectedNode() {
        // The full cluster node list is passed so connectivity from the selected node to every
        // other node is checked.
        return collectNodeMessages(getSelectedClusterNode(), getClusterInternalStatus().getClusterNodes());
    }

    public List<Map.Entry<NodeInfoHolder, List<Message>>> getMessagesForAllNodes() {
        // Keeps the cluster node order, and nodes without messages are left out.
        Map<NodeInfoHolder, List<Message>> map = new LinkedHashMap<>();
        List<NodeInfoHolder> clusterNodes = getClusterInternalStatus().getClusterNodes();
        for (NodeInfoHolder nodeInfoHolder : clusterNodes) {
            List<Message> messages = collectNodeMessages(nodeInfoHolder, clusterNodes);
            if (!messages.isEmpty()) {
                map.put(nodeInfoHolder, messages);
            }
        }
        return MapEntry.toEntryList(map);
    }

    /**
     * Gathers the node's own messages, then one error for each missing piece of node data, then
     * connectivity errors for every other node. A null holder still goes through the loop, but
     * every check there is skipped.
     */
    static List<Message> collectNodeMessages(NodeInfoHolder selectedNodeHolder, List<NodeInfoHolder> clusterNodes) {

        List<Message> messages = new ArrayList<>();

        if (selectedNodeHolder != null) {
            if (selectedNodeHolder.getNodeInfo() != null) {
                messages.addAll(selectedNodeHolder.getNodeInfo().getMessages());
            }
            // report missing parts of the node information (node run/async/sync/node status)
            if (selectedNodeHolder.getNodeRun() == null) {
                // These errors are resolved to text at once through Msg.getMsg, while the async
                // connectivity errors below stay key messages with parameters.
                messages.add(Message.createTextMsg(Response.MessageType.error, Msg.getMsg(nodeRunRecordNotFoundKey, selectedNodeHolder.getNodeId())));
            }
            if (selectedNodeHolder.getAsyncInfo() == null) {
                messages.add(Message.createTextMsg(Response.MessageType.error, Msg.getMsg(asyncNodeInfoNotFoundKey, selectedNodeHolder.getNodeId())));
            }
            if (!selectedNodeHolder.isSyncAvailable()) {
                messages.add(Message.createTextMsg(Response.MessageType.error, Msg.getMsg(syncNodeInfoNotFoundKey, selectedNodeHolder.getNodeId())));
            }
            if (selectedNodeHolder.getNodeStatus() == null) {
                messages.add(Message.createTextMsg(Response.MessageType.error, Msg.getMsg(nodeStatusRecordNotFoundKey, selectedNodeHolder.getNodeId())));
            }
        }

        for (NodeInfoHolder node : clusterNodes) {
            // Connectivity is checked only when the selected node has a status record, and never
            // against the selected node itself.
            if (selectedNodeHolder != null && selectedNodeHolder.getNodeStatus() != null && !selectedNodeHolder.getNodeId().equals(node.getNodeId())) {
                // look from selected node to all others
                // check whether the other nodes are present in the "accessible" lists of the selected node
                if (!GuiViewHelper.containsNodeId(selectedNodeHolder.getNodeStatus().getSyncAccessibleNodes(), node.getNodeId())) {
                    messages.add(Message.createTextMsg(Response.MessageType.error, Msg.getMsg(syncConnectionBrokenKey, node.getNodeId(), node.getHttpUrl(), selectedNodeHolder.getNodeId())));
                }
                if (!GuiViewHelper.containsNodeId(selectedNodeHolder.getNodeStatus().getAsyncAccessibleNodes(), node.getNodeId())) {
                    // a broken jgroups configuration of the other node is reported instead of the broken messaging
                    if (node.getNodeInfo() != null && (!UnicodeBlanks.isBlank(node.getNodeInfo().getJgroupsConfigException()))) {
                        messages.add(Message.createKeyMsg(Response.MessageType.error, asyncJgroupsConfigKey).addParam(node.getNodeId()).addParam(
                                node.getNodeInfo().getJgroupsConfigException()));
                    } else {
                        messages.add(Message.createKeyMsg(Response.MessageType.error, asyncMessagingBrokenKey).addParam(node.getNodeId())
                            .addParam(selectedNodeHolder.getNodeId()));
                    }
                }
            }
        }

        return messages;
    }

    /**
     * Changing any single checkbox clears the select-all flag, because the table may no longer be
     * fully selected.
     */
    public synchronized void actionSelectNodeIdCheckboxSwitch(AjaxBehaviorEvent event) {
        logger.debug(getTableSelectedNodeIdsMap());
        setTableSelectedNodeAll(false);
    }

    public synchronized void actionSelectAllCheckboxSwitch(AjaxBehaviorEvent event) {
        // Events from other components, or with non-Boolean values, leave the map unchanged.
        if (event.getSource() instanceof SelectBooleanCheckbox) {
            SelectBooleanCheckbox selectBoolean = (SelectBooleanCheckbox) event.getSource();
            Object value = selectBoolean.getValue();
            if (value instanceof Boolean) {
                boolean selectAll = (Boolean) value;
                // The map is cleared and rebuilt, so ids of nodes that left the cluster are
                // removed and new nodes are added.
                getTableSelectedNodeIdsMap().clear();
                // regenerate with all nodes
                for (NodeInfoHolder nodeInfo : getClusterInternalStatus().getClusterNodes()) {
                    // set the same state for all
                    getTableSelectedNodeIdsMap().put(nodeInfo.getNodeId(), selectAll);
                }
            }

        }
    }

    /**
     * Map of node id to its selection state in the table.
     * 
     * @return the map, created with all nodes selected when not present yet
     */
    public Map<String, Boolean> getTableSelectedNodeIdsMap() {
        // Lazy creation also sets the select-all flag to true, matching the all-true map.
        if (tableSelectedNodeIdsMap == null) {
            Map<String, Boolean> newMap = new HashMap<>();
            for (NodeInfoHolder nodeInfo : getClusterInternalStatus().getClusterNodes()) {
                // by default all nodes are selected
                newMap.put(nodeInfo.getNodeId(), true);
            }
            tableSelectedNodeIdsMap = newMap;
            // a newly created map has all nodes selected
            setTableSelectedNodeAll(true);
        }
        return tableSelectedNodeIdsMap;
    }
    
    public void setTableSelectedNodeIdsMap(Map<String, Boolean> selectedNodeIdsMap) {
        this.tableSelectedNodeIdsMap = selectedNodeIdsMap;
    }

    public List<NodeInfoHolder> getNodesSelectedInTheTable() {
        List<NodeInfoHolder> selected = new ArrayList<>();
        for (NodeInfoHolder nodeInfo : getClusterInternalStatus().getClusterNodes()) {
            // Nodes absent from the map, such as ones that joined after it was built, count as
            // unselected.
            if (getTableSelectedNodeIdsMap().get(nodeInfo.getNodeId()) != null 
                    && Boolean.TRUE.equals(getTableSelectedNodeIdsMap().get(nodeInfo.getNodeId()))) {
                selected.add(nodeInfo);
            }
        }
        return selected;
    }

    @SuppressWarnings("unchecked")
    public void actionKillJobByParams(ActionEvent actionEvent) {

        Map<String, String> requestParameterMap = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        // Parameters are checked in order: runId first, then sandboxCode together with jobFile,
        // then execGroup; if none is present nothing happens.
        if (requestParameterMap.containsKey("runId")) { // runId used primarily
            try {
                // A runId that cannot be parsed as a number throws inside the try and is shown as
                // a message.
                actionKillJob(Long.valueOf(requestParameterMap.get("runId")));
            } catch (Exception e) {
                messagesBean.addMessage(e);
            }
        } else if (requestParameterMap.containsKey("sandboxCode") && requestParameterMap.containsKey("jobFile")) {
                // Both values are URL-decoded before being used as filter fields.
                actionKillJobs(Utils.urlDecode(requestParameterMap.get("sandboxCode")), Utils.urlDecode(requestParameterMap.get("jobFile")));
        } else if (requestParameterMap.containsKey("execGroup")) {
            actionKillJobs(Utils.urlDecode(requestParameterMap.get("execGroup")));
        }
    }

    /**
     * Each kill action returns null, so JSF stays on the same view, and resets the internal status
     * so the job lists are rebuilt.
     */
    public String actionKillJob(Long jobRunId) {
        try {
            Response<?> msg = serverFacade.killJob(loginController.getSessionToken(), jobRunId);
            messagesBean.addMessages(msg);
            requestScopeController.resetInternalStatus();
        } catch (Exception e) {
            messagesBean.addMessage(e);
        }
        return null;
    }

    public String actionKillJobs(String sandbox, String jobFile) {
        try {
            // Kills every job that matches both the sandbox code and the job file through the
            // filter.
            JobFilter filter = new JobFilter();
            filter.setSandboxCode(sandbox);
            filter.setJobFile(jobFile);
            Response<?> msg = serverFacade.killJobs(loginController.getSessionToken(), filter);
            messagesBean.addMessages(msg);
            requestScopeController.resetInternalStatus();
        } catch (Exception e) {
            messagesBean.addMessage(e);
        }
        return null;
    }

    public String actionKillJobs(String execGroup) {
        try {
            JobFilter filter = new JobFilter();
            // Kills the jobs selected through the execution group filter.
            filter.setExecutionGroup(execGroup);
            Response<?> msg = serverFacade.killJobs(loginController.getSessionToken(), filter);
            messagesBean.addMessages(msg);
            requestScopeController.resetInternalStatus();
        } catch (Exception e) {
            messagesBean.addMessage(e);
        }
        return null;
    }

    public String actionSuspendNode() {
        // Passes false as the atOnce flag of the suspend command; actionSuspendNodeAtOnce passes
        // true.
        suspendSelectedNodes(false);
        return null;
    }

    public String actionSuspendNodeAtOnce() {
        suspendSelectedNodes(true);
        return null;
    }

    public boolean isNodeSuspended() {
        NodeInfoHolder selectedClusterNode = getSelectedClusterNode();
        if (selectedClusterNode != null) {
            // Reports the state of the resolved node; with no node resolved it is treated as not
            // suspended.
            return selectedClusterNode.isSuspendedNode();
        }
        return false;
    }

    private List<String> getSelectedNodes() {
        List<String> selectedNodeIds = new ArrayList<String>();
        // A single resolved node takes precedence over the table checkboxes; in standalone mode
        // this is the local node.
        NodeInfoHolder selectedClusterNode = getSelectedClusterNode();
        // primarily the single selected node
        if (selectedClusterNode != null) {
            selectedNodeIds.add(selectedClusterNode.getNodeId());
        } else {
            // in case of no single node selected we try to use checkboxes
            for (Map.Entry<String, Boolean> entry : getTableSelectedNodeIdsMap().entrySet()) {
                if (Boolean.TRUE.equals(entry.getValue())) {
                    selectedNodeIds.add(entry.getKey());
                }
            }
        }
        return selectedNodeIds;
    }

    /**
     * A failure for one node is reported and the loop goes on; the status is reset once, after all
     * requests.
     */
    private void suspendSelectedNodes(boolean atOnce) {
        List<String> selectedNodes = getSelectedNodes();
        if (selectedNodes.isEmpty()) {
            messagesBean.addMessage(Message.createTextMsg(Response.MessageType.info, Msg.getMsg(noNodeSelectedKey)));
        } else {
            for (String selectedNodeId : selectedNodes) {
                try {
                    messagesBean.addMessage(Message.createTextMsg(Response.MessageType.info, Msg.getMsg(suspendNodeRequestKey, selectedNodeId)));
                    Response<?> response = serverFacade.suspend(loginController.getSessionToken(),
                            SuspendCommand.createCommandClusterNode(selectedNodeId, atOnce, true));
                    messagesBean.addMessages(response.getMessages());
                } catch (Exception ex) {
                    messagesBean.addMessage(ex);
                }
            }
            requestScopeController.resetInternalStatus();
        }
    }

    /**
     * Same flow as suspending, with atOnce always false; here the status is reset after each node.
     */
    public String actionResumeNode() {
        List<String> selectedNodes = getSelectedNodes();
        if (selectedNodes.isEmpty()) {
            messagesBean.addMessage(Message.createTextMsg(Response.MessageType.info, Msg.getMsg(noNodeSelectedKey)));
        } else {
            for (String selectedNodeId : selectedNodes) {
                try {
                    messagesBean.addMessage(Message.createTextMsg(Response.MessageType.info, Msg.getMsg(resumeNodeRequestKey, selectedNodeId)));
                    Response<?> response = serverFacade.resume(loginController.getSessionToken(),
                            SuspendCommand.createCommandClusterNode(selectedNodeId, false, true));
                    messagesBean.addMessages(response.getMessages());
                } catch (Exception ex) {
                    messagesBean.addMessage(ex);
                }
                requestScopeController.resetInternalStatus();
            }
        }
        return null;
    }

    public String actionSwitchShowAdditionalDebugInfo() {
        // Toggles the flag and reports the new state as an info message.
        showAdditionalDebugInfo = !showAdditionalDebugInfo;
        if (showAdditionalDebugInfo) {
            messagesBean.addMessage(Message.createTextMsg(Response.MessageType.info, Msg.getMsg(debugInfoEnabledKey)));
        } else {
            messagesBean.addMessage(Message.createTextMsg(Response.MessageType.info, Msg.getMsg(debugInfoDisabledKey)));
        }
        return null;
    }

    public String actionSwitchPolling() {
        // Goes through the setter and getter, so any override of them sees the change.
        setPollEnabled(!isPollEnabled());
        if (isPollEnabled()) {
            messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.info, pollingEnabledKey));
        } else {
            messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.info, pollingDisabledKey));
        }
        return null;
    }

    /**
     * If the facade call fails or returns no list, an error is shown and an empty list is
     * returned, so none of the input messages are displayed.
     */
    public List<Message> filterDismissedMessages(List<Message> messages) {
        Response<List<Message>> response = serverFacade.filterDismissedMessages(loginController.getSessionToken(), messages);
        if (response.isOk() && response.getBean() != null) {
            return response.getBean();
        } else {
            messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, cannotFilterDismissedKey));
            return Collections.emptyList();
        }
    }

    public boolean isShowAdditionalDebugInfo() {
        return showAdditionalDebugInfo;
    }

    public boolean isPollEnabled() {
        return pollEnabled;
    }

    public void setPollEnabled(boolean pollEnabled) {
        this.pollEnabled = pollEnabled;
    }

    /**
     * @return "true" if there is at least one selected node in the table
     */
    public boolean isAnyNodeSelected() {
        // Stops at the first selected entry; builds the map first if it does not exist yet.
        for (Boolean selected : getTableSelectedNodeIdsMap().values()) {
            if (selected) {
                return true;
            }
        }
        return false;
    }

    public final boolean isTableSelectedNodeAll() {
        // Example: 3 cluster nodes but a map of 2 entries stores false in the flag, and it stays
        // false until set again.
        if (getClusterInternalStatus().getClusterNodes().size() != getTableSelectedNodeIdsMap().size()) {
            tableSelectedNodeAll = false;
        }
        return tableSelectedNodeAll;
    }

    public final void setTableSelectedNodeAll(boolean tableSelectedNodeAll) {
        this.tableSelectedNodeAll = tableSelectedNodeAll;
    }

    public Response.MessageType getClusterMessageErrorLevel() {
        // Stays null when no node reports any message; otherwise it holds the type with the
        // highest ordinal, so the result depends on the declaration order of MessageType.
        Response.MessageType maxType = null;
        // iterate through cluster nodes
        for (NodeInfoHolder nodeInfo : getClusterInternalStatus().getClusterNodes()) {
            // there is no node info to fetch messages
            if (nodeInfo.getNodeInfo() == null) {
                continue;
            }
            for (Message message : nodeInfo.getNodeInfo().getMessages()) {
                if (maxType == null || maxType.ordinal() < message.getType().ordinal()) {
                    maxType = message.getType();
                }
            }
        }
        return maxType;
    }

    public String actionResetClassloadersCache() {
        Response<?> response;
        try {
            // Any exception is shown as a message instead of being propagated.
            response = serverFacade.resetCaches(loginController.getSessionToken());
            messagesBean.addMessages(response.getMessages());
        } catch (Exception ex) {
            messagesBean.addMessage(ex);
        }

        return null;
    }

    public TreeNode getSelectedNode() {
        return selectedNode;
    }

    /**
     * Accepts only DefaultTreeNode, while the getter returns TreeNode.
     */
    public void setSelectedNode(DefaultTreeNode selectedNode) {
        this.selectedNode = selectedNode;
    }

    /**
     * Setter injection of the login controller into the inherited field.
     */
    @Resource
    public void setLoginController(LoginController loginController) {
        this.loginController = loginController;
    }
	
}
