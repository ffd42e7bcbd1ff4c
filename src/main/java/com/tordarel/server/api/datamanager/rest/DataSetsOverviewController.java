/*
 * Spring MVC controller for the data set overview endpoint of the generated DataSetsOverviewApi,
 * mapped under the configurable base path. It returns the collection from
 * DataSetService.listDataSets in a 200 response and takes no parameters.
 */
package com.tordarel.server.api.datamanager.rest;

import com.tordarel.server.api.datamanager.generated.v1.DataSetsOverviewApi;
import com.tordarel.server.api.datamanager.generated.v1.model.DataSetOverviewCollection;
import com.tordarel.server.api.datamanager.dataset.DataSetService;

import javax.annotation.Resource;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("${openapi.cloverDX.base-path:/}")
public class DataSetsOverviewController implements DataSetsOverviewApi {

    private DataSetService dataSetService;

    @Override
    public ResponseEntity<DataSetOverviewCollection> getDataSetsOverview() {
        // Service exceptions propagate out unchanged.
        DataSetOverviewCollection dataSetOverviewCollection = dataSetService.listDataSets();
        return new ResponseEntity<>(dataSetOverviewCollection, HttpStatus.OK);
    }

    /**
     * Setter injection; dataSetService is null until the container calls this.
     */
    @Resource
    public void setDataSetService(DataSetService dataSetService) {
        this.dataSetService = dataSetService;
    }
}
