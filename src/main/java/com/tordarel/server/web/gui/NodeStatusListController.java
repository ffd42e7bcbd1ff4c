/*
 * Backs the node status list page: a lazily paged, sortable table of node status records, a filter
 * panel and a detail view for one record. All of these are kept in step with the page URL through
 * a PrettyUrlHandler. updateUrlParams writes the filter values into URL query parameters after
 * filtering, after URL-driven loads and after each successful page load. A URL naming a record id
 * opens the detail: the record's position under the current filter and order is looked up, the
 * record is loaded, and the table moves to the page that holds it. Facade failures are reported
 * through the messages bean instead of being thrown.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.facade.api.listing.NodeStatusFilter;
import com.tordarel.server.facade.api.listing.NodeStatusOrder;
import com.tordarel.server.persistent.NodeStatus;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;
import javax.faces.model.SelectItem;

import org.jetel.util.string.UnicodeBlanks;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.event.SelectEvent;
import org.primefaces.event.UnselectEvent;

public class NodeStatusListController extends AbstractBean implements UrlActionHandler {

    private static final long serialVersionUID = 4568403379282258666L;

    /**
     * This warning is shown, with the requested id as its parameter, when the id from the URL is
     * not in the filtered list.
     */
    private static final String MSG_NODE_STATUS_NOT_FOUND_KEY = "MSG_NODE_STATUS_NOT_FOUND";

    /**
     * updateUrlParams writes these keys into the URL query map. Each key is removed first and
     * re-added only when its filter value is set.
     */
    private static final String FILTER_NODE_ID_PARAM = "filterNodeId";          // URL filter parameter name constants
    private static final String FILTER_STATUS_PARAM = "filterStatus";
    private static final String FILTER_DATE_FROM_PARAM = "filterDateFrom";
    private static final String FILTER_DATE_TO_PARAM = "filterDateTo";

    private int pageSize = DEFAULT_PAGE_SIZE;
    private boolean filterExpanded = true;          // filter panel expansion
    /**
     * Parsed from the URL id in actionUrl; stays null when the URL carries no id.
     */
    private Long detailId;
    /**
     * Holds the URL state (record id, sort and query parameters) that nearly every action in this
     * class reads or updates.
     */
    private transient PrettyUrlHandler prettyUrlHelper = new PrettyUrlHandler();

    /**
     * Passed unchanged to every count, page and index query; actionResetFilter replaces it with a
     * new empty instance.
     */
    private NodeStatusFilter filter = new NodeStatusFilter();
    private NodeStatus detailRecord;
    private List<SelectItem> statusList;
    /**
     * Created on first access by getStatusTableModel and then reused, so its paging state persists
     * for the life of this bean.
     */
    private PagedLazyDataModel<NodeStatus> statusTableModel;

    /**
     * Callback called when user selects a row
     */
    public void rowSelectListener(SelectEvent<NodeStatus> event) {
        // The id is read from detailRecord rather than from the event, so detailRecord must be
        // non-null here or this throws NullPointerException. The table's sort and the filter are
        // then recorded in the URL.
        prettyUrlHelper.setId(detailRecord.getId());
        prettyUrlHelper.changeUrlBySort(requestScopeController.getDataTable());
        prettyUrlHelper.changeUrlByFilter();
        
    }

    /**
     * Callback called when user unselects a row, which closes detail.
     */
    public void rowUnselectListener(UnselectEvent<NodeStatus> event) {
        clearDetail();
    }

    public void actionToggleFilterPanel() {
        setFilterExpanded(!isFilterExpanded());
    }

    public String actionFilter() {
        // Writes the new filter into the URL before closing any open detail. Returning null keeps
        // the user on the same view.
        updateUrlParams();
        clearDetail();
        return null;
    }

    public String actionResetFilter() {
        // Unlike actionFilter, this does not rewrite the URL query parameters; loadPage refreshes
        // them on the next page load.
        filter = new NodeStatusFilter();
        clearDetail();
        return null;
    }

    @Override
    public void actionCloseDetail() {
        // Closes the detail and drops the id from the URL helper, then deselects the row so the
        // table matches the closed detail.
        clearDetail();
        clearDataTableSelection();
    }

    @Override
    public void actionUrl() {
        try {
            // Every failure below, including a non-numeric id in the URL, is caught and shown as a
            // message, so the page still renders.
            prettyUrlHelper.clearUnusedParams();
            DataTable dataTable = requestScopeController.getDataTable();

            // Without a table, sortTable would have nothing to sort. An existing table keeps its
            // paging and selection state.
            if (dataTable == null) { // do not recreate existing table
                dataTable = new DataTable();
                requestScopeController.setDataTable(dataTable);
            }

            if (prettyUrlHelper.getId() != null) {
                // The URL id arrives as an Object and is parsed from its string form. For example,
                // "42" yields 42L, while "abc" throws NumberFormatException, which is caught
                // below.
                detailId = Long.parseLong(prettyUrlHelper.getId().toString());
            }

            prettyUrlHelper.sortTable(dataTable);
            updateUrlParams();
        } catch (Exception ex) {
            messagesBean.addMessage(ex);
        }
    }

    @Override
    public void actionDetailUrl() {
        try {
            // Reuses actionUrl to restore the id, sort and filter parameters. actionUrl reports
            // its own failures, so execution continues here even if it failed.
            actionUrl();

            DataTable dataTable = requestScopeController.getDataTable();
            if (dataTable == null) { // do not recreate existing table
                dataTable = new DataTable();
                requestScopeController.setDataTable(dataTable);
            }

            // Gets the record's position in the list as filtered and sorted from the URL, which
            // decides the page to show; -1 means the record is not in that list.
            int nodeStatusIndex = serverFacade.findNodeStatusIndex(getSessionToken(), filter,
                    buildNodeStatusOrder(prettyUrlHelper.getSortField(), prettyUrlHelper.getSortOrder().isDescending()), detailId);
            if (nodeStatusIndex == -1) {
                // requested node status not found
                messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.warn, MSG_NODE_STATUS_NOT_FOUND_KEY).addParam(detailId));
                return;
            }

            // The record is loaded by a separate call. If that call fails, its messages are shown
            // and the table stays on its current page.
            Response<NodeStatus> detailResponse = serverFacade.findNodeStatusById(getSessionToken(), detailId);
            if (detailResponse.isOk()) {
                detailRecord = detailResponse.getBean();
            } else {
                messagesBean.addMessages(detailResponse);
                return;
            }

            // Rounds the position down to the first row of its page. With 25 rows per page,
            // position 57 gives (57 / 25) * 25 = 50, the start of the third page.
            dataTable.setFirst((nodeStatusIndex / DEFAULT_PAGE_SIZE) * DEFAULT_PAGE_SIZE);
        } catch (Exception ex) {
            messagesBean.addMessage(ex);
        }
    }

    @Resource
    public void setLoginController(LoginController loginCtl) {
        loginController = loginCtl;
    }

    public NodeStatusFilter getFilter() {
        return filter;
    }

    public PagedLazyDataModel<NodeStatus> getStatusTableModel() {
        if (statusTableModel == null) {
            statusTableModel = new NodeStatusTableModel();
        }
        return statusTableModel;
    }

    public List<SelectItem> getStatusList() {
        // Built once from every NodeStatus.Status constant, each labelled with its enum name, then
        // cached for later calls.
        if (statusList == null) {
            statusList = new ArrayList<SelectItem>();
            for (NodeStatus.Status status : NodeStatus.Status.values()) {
                statusList.add(new SelectItem(status, status.name()));
            }
        }
        return statusList;
    }

    public NodeStatus getDetailRecord() {
        return detailRecord;
    }

    public void setDetailRecord(NodeStatus statusDetail) {
        this.detailRecord = statusDetail;
    }

    public boolean isRenderDetail() {
        return detailRecord != null;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public boolean isFilterExpanded() {
        return filterExpanded;
    }

    public void setFilterExpanded(boolean filterExpanded) {
        this.filterExpanded = filterExpanded;
    }

    public PrettyUrlHandler getPrettyUrlHelper() {
        return prettyUrlHelper;
    }

    public void setPrettyUrlHelper(PrettyUrlHandler prettyUrlHelper) {
        this.prettyUrlHelper = prettyUrlHelper;
    }

    private NodeStatusOrder buildNodeStatusOrder(String sortField, boolean sortDescending) {
        // With no sort field, records are ordered by id, descending. Otherwise the field must
        // match an OrderBy constant name exactly, or valueOf throws IllegalArgumentException,
        // which the callers in this class catch and report.
        if (UnicodeBlanks.isBlank(sortField)) {
            return new NodeStatusOrder(NodeStatusOrder.OrderBy.id, true);
        }
        return new NodeStatusOrder(NodeStatusOrder.OrderBy.valueOf(sortField), sortDescending);
    }

    private void clearDetail() {
        detailRecord = null;
        prettyUrlHelper.setId(null);
    }

    private void updateUrlParams() {
        DateFormat urlDateFormat = new SimpleDateFormat("yyyy-dd-MM-HH-mm-ss");

        // Because each parameter is removed before it is conditionally re-added, a cleared filter
        // field also disappears from the URL. A blank node id counts as absent.
        prettyUrlHelper.getUrlQueryParams().remove(FILTER_NODE_ID_PARAM);
        if (!UnicodeBlanks.isBlank(filter.getNodeId())) {
            prettyUrlHelper.getUrlQueryParams().put(FILTER_NODE_ID_PARAM, filter.getNodeId());
        }

        prettyUrlHelper.getUrlQueryParams().remove(FILTER_STATUS_PARAM);
        if (filter.getStatus() != null) {
            prettyUrlHelper.getUrlQueryParams().put(FILTER_STATUS_PARAM, filter.getStatus());
        }

        prettyUrlHelper.getUrlQueryParams().remove(FILTER_DATE_FROM_PARAM);
        if (filter.getUpdateTimeFrom() != null) {
            prettyUrlHelper.getUrlQueryParams().put(FILTER_DATE_FROM_PARAM, urlDateFormat.format(filter.getUpdateTimeFrom()));
        }

        prettyUrlHelper.getUrlQueryParams().remove(FILTER_DATE_TO_PARAM);
        if (filter.getUpdateTimeTo() != null) {
            prettyUrlHelper.getUrlQueryParams().put(FILTER_DATE_TO_PARAM, urlDateFormat.format(filter.getUpdateTimeTo()));
        }
        prettyUrlHelper.changeUrl();
    }
    
    //*****************************************************************************************************************
    
    private class NodeStatusTableModel extends PagedLazyDataModel<NodeStatus> {

        private static final long serialVersionUID = 1L;

        /**
         * Row keys are record ids in string form, which is the same form getRowData compares
         * against.
         */
        public String getRowKey(NodeStatus event) {
            return String.valueOf(event.getId());
        }

        public NodeStatus getRowData(String key) {
            // Searches only the currently loaded page, so a key from another page returns null.
            for (NodeStatus event : getCurrentPage()) {
                if (Objects.equals(key, String.valueOf(event.getId()))) {
                    return event;
                }
            }
            return null;
        }

        @Override
        protected int count() {
            try {
                return serverFacade.findNodeStatusesCount(loginController.getSessionToken(), filter);
            } catch (Exception ex) {
                // failures are not reported here
                return 0;
            }
        }

        @Override
        protected List<NodeStatus> loadPage(int first, int pageSize, String sortField, boolean sortDescending) {
            try {
                // Fetches only the window of pageSize rows starting at first; the total row count
                // comes separately from count().
                final List<NodeStatus> statuses = serverFacade.findNodeStatuses(loginController.getSessionToken(), filter, buildNodeStatusOrder(sortField, sortDescending), first, pageSize);

                // After each successful load, the table's current sort and the filter are copied
                // into the URL, so a reload or a shared link shows the same view.
                prettyUrlHelper.changeUrlBySort(requestScopeController.getDataTable());
                updateUrlParams();

                return statuses;
            } catch (Exception ex) {
                // A failed load shows a message and an empty page instead of breaking rendering.
                messagesBean.addMessage(ex);
                return Collections.emptyList();
            }
        }
    }
}
