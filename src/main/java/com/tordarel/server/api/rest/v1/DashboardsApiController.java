/*
 * Maps the dashboard and monitor REST endpoints onto two injected services: DashboardResource for
 * dashboards and MonitorResource for monitors nested under a dashboard id. Each handler makes one
 * service call and wraps its result. Creations and copies answer 201 with a Location header taken
 * from the returned object's getAtSelf value. Deletions answer 204 with no body, and reads and
 * updates answer 200. Both services arrive through the @Resource setters at the end and must be
 * set before requests are handled.
 */
package com.tordarel.server.api.rest.v1;

import com.tordarel.server.api.rest.generated.v1.DashboardsApi;
import com.tordarel.server.api.rest.generated.v1.model.Dashboard;
import com.tordarel.server.api.rest.generated.v1.model.DashboardCollection;
import com.tordarel.server.api.rest.generated.v1.model.Monitor;
import com.tordarel.server.api.rest.generated.v1.model.MonitorCollection;
import com.tordarel.server.api.rest.v1.dashboards.DashboardResource;
import com.tordarel.server.api.rest.v1.dashboards.MonitorResource;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("${openapi.cloverDX.base-path:/}")
public class DashboardsApiController implements DashboardsApi {

	/**
	 * Set by setDashboardService; it serves every dashboard-level endpoint.
	 */
	private DashboardResource dashboardService;
	/**
	 * Set by setMonitorService; only the monitor endpoints use it, and each of them passes the
	 * owning dashboardId.
	 */
	private MonitorResource monitorService;

	@Override
	public ResponseEntity<Dashboard> copyDashboard(@PathVariable("dashboardId") Long dashboardId) {

		// The copy is a new resource, so it is answered like a creation, with 201 and a Location
		// header rather than 200.
		Dashboard clonedDashboard = dashboardService.cloneDashboard(dashboardId);

		HttpHeaders headers = new HttpHeaders();
		// The Location value comes from getAtSelf of the returned copy, so it points to the clone
		// and not to the source dashboard.
		headers.add(HttpHeaders.LOCATION, clonedDashboard.getAtSelf());
		return new ResponseEntity<>(clonedDashboard, headers, HttpStatus.CREATED);
	}

	@Override
	public ResponseEntity<Dashboard> createDashboard(@Valid @RequestBody Dashboard dashboard) {

		// The Location comes from the object the service returns, not from the request body.
		Dashboard result = dashboardService.createDashboard(dashboard);

		HttpHeaders headers = new HttpHeaders();
		headers.add(HttpHeaders.LOCATION, result.getAtSelf());
		return new ResponseEntity<>(result, headers, HttpStatus.CREATED);
	}

	@Override
	public ResponseEntity<Void> deleteDashboard(@PathVariable("dashboardId") Long dashboardId) {

		dashboardService.deleteDashboard(dashboardId);
		// 204 carries no body, so the deleted dashboard is not returned.
		return new ResponseEntity<>(HttpStatus.NO_CONTENT);
	}

	@Override
	public ResponseEntity<Dashboard> getDashboard(@PathVariable("dashboardId") Long dashboardId) {

		Dashboard dashboard = dashboardService.getDashboard(dashboardId);
		return new ResponseEntity<>(dashboard, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<DashboardCollection> getAllDashboards() {
		
		DashboardCollection dashboards = dashboardService.listDashboards();
		return new ResponseEntity<>(dashboards, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<Monitor> createMonitor(@PathVariable("dashboardId") Long dashboardId,
			@Valid @RequestBody Monitor monitor) {

		// The monitor is created under the dashboard named in the path, and its own self link
		// becomes the Location header.
		Monitor result = monitorService.createMonitor2(dashboardId, monitor);

		HttpHeaders headers = new HttpHeaders();
		headers.add(HttpHeaders.LOCATION, result.getAtSelf());
		return new ResponseEntity<>(result, headers, HttpStatus.CREATED);
	}

	@Override
	public ResponseEntity<Monitor> getMonitor(@PathVariable("dashboardId") Long dashboardId,
			@PathVariable("monitorId") Long monitorId) {
		
		Monitor monitor = monitorService.getMonitor(dashboardId, monitorId);
		return new ResponseEntity<>(monitor, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<Dashboard> updateDashboard(@PathVariable("dashboardId") Long dashboardId,
			@Valid @RequestBody Dashboard dashboard) {
		
		// Both the path id and the body go to the service; the response carries the object the
		// service returns, not the request body.
		Dashboard updatedDashboard = dashboardService.updateDashboard(dashboardId, dashboard);
		return new ResponseEntity<>(updatedDashboard, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<Monitor> updateMonitor(@PathVariable("dashboardId") Long dashboardId,
			@PathVariable("monitorId") Long monitorId, @Valid @RequestBody Monitor monitor) {
		
		// The dashboard id, the monitor id and the new content go to the service together; the
		// updated monitor it returns is answered with 200.
		Monitor updatedMonitor = monitorService.updateMonitor2(dashboardId, monitorId, monitor);
		return new ResponseEntity<>(updatedMonitor, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<Void> deleteMonitor(@PathVariable("dashboardId") Long dashboardId,
			@PathVariable("monitorId") Long monitorId) {

		// Both ids are passed, and the answer is 204 with no body.
		monitorService.deleteMonitor2(dashboardId, monitorId);
		return new ResponseEntity<>(HttpStatus.NO_CONTENT);
	}
	
	@Override
	public ResponseEntity<MonitorCollection> getAllMonitors(@PathVariable("dashboardId") Long dashboardId) {
		
		// Lists the monitors of the one dashboard given by the path id.
		MonitorCollection monitors = monitorService.getMonitorCollection(dashboardId);
		return new ResponseEntity<>(monitors, HttpStatus.OK);
	}

	@Resource
	public void setDashboardService(DashboardResource dashboardService) {
		this.dashboardService = dashboardService;
	}

	@Resource
	public void setMonitorService(MonitorResource monitorService) {
		this.monitorService = monitorService;		
	}

}
