/*
 * Spring MVC controller for row-level operations on one data set, implementing the generated
 * DataSetsRowsApi under the configurable base path. Each handler forwards its path values and body
 * to the injected RecordResource. All of them except searchRows return an empty 200 response.
 * searchRows packs paging and column choice into a RowFilter2 and returns the RowCollection the
 * service builds. Exceptions raised by RecordResource propagate out of the handlers unchanged.
 */
package com.tordarel.server.api.datamanager.rest;

import com.tordarel.server.api.datamanager.dataset.RowFilter2;
import com.tordarel.server.api.datamanager.dataset.RecordResource;
import com.tordarel.server.api.datamanager.generated.v1.DataSetsRowsApi;
import com.tordarel.server.api.datamanager.generated.v1.model.RowCollection;
import com.tordarel.server.api.datamanager.generated.v1.model.RowIds;
import com.tordarel.server.api.datamanager.generated.v1.model.RowSearch;
import com.tordarel.server.api.datamanager.generated.v1.model.UpdateCellRequest;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("${openapi.cloverDX.base-path:/}")
public class DataSetRowsController implements DataSetsRowsApi {

    /**
     * Set through setDataSetRowService; every handler dereferences it, so it must be injected
     * before requests arrive.
     */
    private RecordResource dataSetRowService;

    @Override
    public ResponseEntity<Void> approveAllEdited(String dataSetId) {
        // No row list is sent here, unlike approveRows, which names the rows to approve.
        dataSetRowService.approveAll(dataSetId);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @Override
    public ResponseEntity<Void> approveRows(String dataSetId, RowIds rowIdsBody) {
        dataSetRowService.approveRecords(dataSetId, rowIdsBody);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @Override
    public ResponseEntity<Void> deleteRows(String dataSetId, RowIds rowIdsBody) {
        dataSetRowService.deleteRecords(dataSetId, rowIdsBody);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @Override
    public ResponseEntity<Void> undeleteRows(String dataSetId, RowIds rowIdsBody) {
        // Reverses deleteRows for the given rows; both pass the RowIds body through unchanged.
        dataSetRowService.undeleteRecords(dataSetId, rowIdsBody);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @Override
    public ResponseEntity<Void> editRows(String dataSetId, RowIds rowIds) {
        dataSetRowService.editRecords(dataSetId, rowIds);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @Override
    public ResponseEntity<RowCollection> searchRows(
            String dataSetId,
            List<String> columnNames,
            Long offset,
            Integer limit,
            RowSearch rowSearch) {

        // offset and limit are boxed types and may be null when the client omits them; they reach
        // RowFilter2 as given, with no defaults applied here.
        RowFilter2 rowFilter = new RowFilter2(offset, limit, columnNames);

        // The RowSearch body goes to the service separately from the paging filter.
        RowCollection rows = dataSetRowService.searchRows(dataSetId, rowSearch, rowFilter);

        return new ResponseEntity<>(rows, HttpStatus.OK);
    }

    @Override
    public ResponseEntity<Void> updateCell(String dataSetId, Long rowId, String columnName, UpdateCellRequest updateCellRequest) {
        // Only the body's value is passed on, together with the row id and column name taken from
        // the path.
        dataSetRowService.updateValue(dataSetId, rowId, columnName, updateCellRequest.getValue());
        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * Setter injection by the container.
     */
    @Resource
    public void setDataSetRowService(RecordResource dataSetRowService) {
        this.dataSetRowService = dataSetRowService;
    }
}
