/*
 * Serves data service REST endpoints by forwarding each call to the injected DataServiceResource
 * and returning its result with 200. Each enable and disable pair shares one service method,
 * enableDataService or enableDataApp, and the two calls differ only in the boolean they pass. The
 * reset endpoint delegates to resetDataServiceHealth and returns the data service that call
 * yields.
 */
package com.tordarel.server.api.rest.v1;

import com.tordarel.server.api.rest.generated.v1.DataServicesApi;
import com.tordarel.server.api.rest.generated.v1.model.DataService;
import com.tordarel.server.api.rest.generated.v1.model.DataServiceCollection;
import com.tordarel.server.api.rest.v1.dataservice.DataServiceResource;

import javax.annotation.Resource;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("${openapi.cloverDX.base-path:/}")
public class DataServicesApiController implements DataServicesApi {

	/**
	 * Set through setDataServiceService; every endpoint relies on it.
	 */
	private DataServiceResource dataServiceService;

	@Override
	public ResponseEntity<DataServiceCollection> getAllDataServices() {

		DataServiceCollection dataServices = dataServiceService.listDataServices();
		return new ResponseEntity<DataServiceCollection>(dataServices, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<DataService> getDataService(@PathVariable("dataServiceId") Long dataServiceId) {

		DataService dataService = dataServiceService.getDataService(dataServiceId);
		return new ResponseEntity<DataService>(dataService, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<DataService> enableDataService(Long dataServiceId) {

		// Passing true enables the data service; disableDataService below passes false to the same
		// method.
		DataService dataService = dataServiceService.enableDataService(dataServiceId, true);
		return new ResponseEntity<DataService>(dataService, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<DataService> disableDataService(Long dataServiceId) {

		// Passing false to the same method as enableDataService disables the data service.
		DataService dataService = dataServiceService.enableDataService(dataServiceId, false);
		return new ResponseEntity<DataService>(dataService, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<DataService> enableDataApp(Long dataServiceId) {

		// The data app flag follows the same pattern: true here, false in disableDataApp.
		DataService dataService = dataServiceService.enableDataApp(dataServiceId, true);
		return new ResponseEntity<DataService>(dataService, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<DataService> disableDataApp(Long dataServiceId) {

		DataService dataService = dataServiceService.enableDataApp(dataServiceId, false);
		return new ResponseEntity<DataService>(dataService, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<DataService> resetDataServiceStatus(@PathVariable("dataServiceId") Long dataServiceId) {

		// The status reset is carried out by resetDataServiceHealth, and the returned object is
		// sent back with 200.
		DataService dataService = dataServiceService.resetDataServiceHealth(dataServiceId);
		return new ResponseEntity<DataService>(dataService, HttpStatus.OK);
	}

	@Resource
	public void setDataServiceService(DataServiceResource dataServiceService) {
		this.dataServiceService = dataServiceService;
	}

}
