/*
 * Spring MVC controller for creating, reading, updating, deleting, enabling, disabling and
 * renaming data sets, implementing the generated DataSetsApi under the configurable base path.
 * Each handler makes one call to the injected DataSetService and wraps what it returns in a
 * ResponseEntity. Enable and disable share setDataSetEnabled with a fixed flag.
 */
package com.tordarel.server.api.datamanager.rest;

import com.tordarel.server.api.datamanager.generated.v1.DataSetsApi;
import com.tordarel.server.api.datamanager.generated.v1.model.DataSet;
import com.tordarel.server.api.datamanager.generated.v1.model.RenameDataSetRequest;
import com.tordarel.server.api.datamanager.dataset.DataSetService;

import javax.annotation.Resource;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("${openapi.cloverDX.base-path:/}")
public class DataSetsController implements DataSetsApi {

    /**
     * Injected by setDataSetService; every handler depends on it being set.
     */
    private DataSetService dataSetService;

    @Override
    public ResponseEntity<DataSet> createDataSet(DataSet dataSet) {
        DataSet createdDataSet = dataSetService.createDataSet(dataSet);
        // Answers 201 Created and sends back the DataSet the service returns, not the request
        // body.
        return new ResponseEntity<>(createdDataSet, HttpStatus.CREATED);
    }

    @Override
    public ResponseEntity<DataSet> readDataSet(String dataSetId) {
        DataSet dataSet = dataSetService.getDataSet(dataSetId);
        return new ResponseEntity<>(dataSet, HttpStatus.OK);
    }

    @Override
    public ResponseEntity<Void> deleteDataSet(String dataSetId) {
        dataSetService.deleteDataSet(dataSetId);
        // 204 No Content: nothing is returned after deletion, so the response has no body.
        return new ResponseEntity<>(HttpStatus.NO_CONTENT);
    }

    @Override
    public ResponseEntity<DataSet> updateDataSet(String dataSetId, DataSet dataSet) {
        DataSet updatedDataset = dataSetService.updateDataSet(dataSetId, dataSet);
        return new ResponseEntity<>(updatedDataset, HttpStatus.OK);
    }

    @Override
    public ResponseEntity<DataSet> disableDataSet(String dataSetId) {
        // false disables; enableDataSet below makes the same call with true, and both return the
        // updated DataSet with 200.
        DataSet dataSet = dataSetService.setDataSetEnabled(dataSetId, false);
        return new ResponseEntity<>(dataSet, HttpStatus.OK);
    }

    @Override
    public ResponseEntity<DataSet> enableDataSet(String dataSetId) {
        DataSet dataSet = dataSetService.setDataSetEnabled(dataSetId, true);
        return new ResponseEntity<>(dataSet, HttpStatus.OK);
    }

    @Override
    public ResponseEntity<DataSet> renameDataSet(String dataSetId, RenameDataSetRequest renameDataSetRequest) {
        // Only the name is taken from the request body; the id comes from the path.
        DataSet dataSet = dataSetService.renameDataSet(dataSetId, renameDataSetRequest.getName());
        return new ResponseEntity<>(dataSet, HttpStatus.OK);
    }

    @Resource
    public void setDataSetService(DataSetService dataSetService) {
        this.dataSetService = dataSetService;
    }
}
