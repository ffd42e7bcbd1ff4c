/*
 * Serves server-level operations by splitting them across three injected services: configuration
 * export and import, the local cluster node's state and support package, and the license. Suspend
 * and resume inspect the node the service returns and pick 202 or 200 from its status, through
 * isSuspended. Configuration import maps an ERROR result to 400, and export and support-package
 * downloads build the response headers. All three services arrive by setter injection and are null
 * until the container calls their setters.
 */
package com.tordarel.server.api.rest.v1;

import com.tordarel.server.api.common.rest.TempFileInputStream;
import com.tordarel.server.api.rest.generated.v1.ServerApi;
import com.tordarel.server.api.rest.generated.v1.model.ClusterNode;
import com.tordarel.server.api.rest.generated.v1.model.ClusterNodeStatus;
import com.tordarel.server.api.rest.generated.v1.model.ImportExportInclude;
import com.tordarel.server.api.rest.generated.v1.model.ImportResult;
import com.tordarel.server.api.rest.generated.v1.model.License;
import com.tordarel.server.api.rest.v1.cluster.ClusterNodesService;
import com.tordarel.server.api.rest.v1.server.ConfigurationResource;
import com.tordarel.server.api.rest.v1.server.LicenseResource;
import com.tordarel.server.utils.ServerConfigurationUtils;

import java.util.List;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("${openapi.cloverDX.base-path:/}")
public class ServerApiController implements ServerApi {

	private ClusterNodesService clusterService;
	private ConfigurationResource configurationService;
	private LicenseResource licenseService;

	@Override
	public ResponseEntity<InputStreamResource> exportServerConfiguration(
			@Valid List<ImportExportInclude> include) {
		// include is passed on unchanged; the service decides what an empty or null list exports.
		InputStreamResource is = configurationService.exportConfiguration(include);
		
		HttpHeaders headers = new HttpHeaders();
		headers.add("Content-Disposition",
				"attachment; filename=\"" + ServerConfigurationUtils.getConfigFilename(null) + "\"");

		return new ResponseEntity<>(is, headers, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<ImportResult> importServerConfiguration(
			@Valid InputStreamResource file, @Valid Boolean overwrite, @Valid Boolean ignoreObjectsInSandboxes, 
			@Valid Boolean testConfiguration, @Valid List<ImportExportInclude> include) {
		// Arguments are reordered here: the service takes testConfiguration,
		// ignoreObjectsInSandboxes, then overwrite, not the request's order, so keep this mapping
		// if either signature changes.
		ImportResult result = configurationService.importConfiguration(
				file, testConfiguration, ignoreObjectsInSandboxes, overwrite, include);
		// Only ERROR gives 400, with the result still in the body; every other result value
		// returns 200.
		if(result.getResult() == ImportResult.ResultEnum.ERROR)
			return new ResponseEntity<>(result, HttpStatus.BAD_REQUEST);
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<ClusterNode> getServerStatus() {
		ClusterNode result = clusterService.getLocalNode();
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<ClusterNode> suspendServer(
			@Valid @RequestParam(value = "atOnce", required = false, defaultValue = "false") Boolean immediate) {
        ClusterNode node = clusterService.setLocalSuspended(immediate);
        // The status is judged from the node the service returns: anything but SUSPENDED gives 202
        // Accepted, and SUSPENDED gives 200.
        if (!isSuspended(node)) {
            return new ResponseEntity<>(node, HttpStatus.ACCEPTED);
        }
        return new ResponseEntity<>(node, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<ClusterNode> resumeServer() {
		ClusterNode node = clusterService.resumeLocalNode();
        // Mirror of suspendServer: a node still SUSPENDED after the call gives 202, any other
        // status gives 200.
        if (isSuspended(node)) {
            return new ResponseEntity<>(node, HttpStatus.ACCEPTED);
        }
        return new ResponseEntity<>(node, HttpStatus.OK);
	}
	
	/**
	 * Requires a non-null status on the node, since equals is called on the value getStatus
	 * returns.
	 */
	private boolean isSuspended(ClusterNode node) {
	    return node.getStatus().equals(ClusterNodeStatus.SUSPENDED);
	}

	@Override
	public ResponseEntity<Void> resetLookupCache() {
		clusterService.clearLookupCache();
		return new ResponseEntity<>(HttpStatus.OK);
	}

	@Override
	public ResponseEntity<ClusterNode> restartLocalWorker(
			@Valid @RequestParam(value = "force", required = false, defaultValue = "false") Boolean force) {
		ClusterNode node = clusterService.restartLocalNode(force);
		// Always 202 Accepted with the node as the service returns it; force defaults to false
		// when the parameter is absent.
		return new ResponseEntity<>(node, HttpStatus.ACCEPTED);
	}

	@Override
	public ResponseEntity<License> updateLicense(@Valid InputStreamResource file) {
		// updateLicense and uploadLicense both call updateLicense on the service and differ only
		// in the boolean, true here and false there.
		License result = licenseService.updateLicense(file, true);
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<License> uploadLicense(@Valid InputStreamResource file) {
		License result = licenseService.updateLicense(file, false);
		return new ResponseEntity<>(result, HttpStatus.OK);
	}
	

	@Override
	public ResponseEntity<InputStreamResource> downloadSupportPackage(
			@Valid @RequestParam(value = "includeServerConfiguration", required = false, defaultValue = "false") Boolean includeServerConfiguration ,
			@Valid @RequestParam(value = "limitSize", required = false, defaultValue = "true") Boolean limitSize) {
		// includeServerConfiguration defaults to false and limitSize to true when the query omits
		// them.
		TempFileInputStream result = clusterService.collectSupportPackage2(includeServerConfiguration, limitSize);

		HttpHeaders headers = new HttpHeaders();
		// As with sandbox downloads, the temp-file stream supplies its own headers and is passed
		// into the body unread, without being closed here.
		result.applyHeaders(headers);

		InputStreamResource is = new InputStreamResource(result);

		return new ResponseEntity<>(is, headers, HttpStatus.OK);
	}
	
	@Resource
	public void setClusterService(ClusterNodesService clusterService) {
		this.clusterService = clusterService;
	}

	@Resource
	public void setConfigurationService(ConfigurationResource configurationService) {
		this.configurationService = configurationService;
	}

	@Resource
	public void setLicenseService(LicenseResource licenseService) {
		this.licenseService = licenseService;
	}

}
