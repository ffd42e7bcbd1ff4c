/*
 * Maps sandbox requests onto SandboxService: listing, fetching, creating, deleting, suspending and
 * resuming sandboxes, moving their content in and out as streams, and exporting or importing their
 * configuration. Most methods delegate and return a fixed status. The rest adjust the HTTP
 * response: creation adds a Location header, downloads take headers from the service's temp-file
 * stream, export sets an attachment filename, and import maps an ERROR result to 400. Uploads hold
 * the request stream open only while the service call runs and convert IOException into
 * MessageException.
 */
package com.tordarel.server.api.rest.v1;

import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.common.rest.TempFileInputStream;
import com.tordarel.server.api.rest.generated.v1.SandboxesApi;
import com.tordarel.server.api.rest.generated.v1.model.ImportResult;
import com.tordarel.server.api.rest.generated.v1.model.Sandbox;
import com.tordarel.server.api.rest.generated.v1.model.SandboxCollection;
import com.tordarel.server.api.rest.generated.v1.model.SandboxUploadResult;
import com.tordarel.server.api.rest.v1.sandboxes.SandboxService;
import com.tordarel.server.utils.ServerConfigurationUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("${openapi.cloverDX.base-path:/}")
public class SandboxesApiController implements SandboxesApi {

	private SandboxService sandboxService;

	@Override
	public ResponseEntity<SandboxCollection> getAllSandboxes() {
		SandboxCollection result = sandboxService.listSandboxes();
		return new ResponseEntity<>(result, HttpStatus.OK);
	}
	
	@Override
	public ResponseEntity<Sandbox> getSandbox(@PathVariable("sandboxCode") String sandboxCode) {
		Sandbox result = sandboxService.getSandbox2(sandboxCode);
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<Sandbox> createSandbox(@Valid Sandbox sandbox, @Valid Boolean ignoreMissing) {
		Sandbox result = sandboxService.createSandbox2(sandbox, ignoreMissing);
		
		HttpHeaders headers = new HttpHeaders();
		// Location is copied from the created sandbox's self link, so the value comes entirely
		// from what the service put in atSelf.
		headers.add("Location", result.getAtSelf());
		
		return new ResponseEntity<>(result, headers, HttpStatus.CREATED);
	}
	
	@Override
	public ResponseEntity<Void> deleteSandbox(String sandboxCode, @Valid Boolean purge) {
		// purge is passed on unchanged; the reply is always 204 with no body once the service
		// returns without throwing.
		sandboxService.deleteSandbox2(sandboxCode, purge);
		return new ResponseEntity<>(HttpStatus.NO_CONTENT);
	}
	
	@Override
	public ResponseEntity<Sandbox> resumeSandbox(@PathVariable("sandboxCode") String sandboxCode) {
		Sandbox result = sandboxService.resumeSandbox(sandboxCode);
		return new ResponseEntity<Sandbox>(result, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<Sandbox> suspendSandbox(@PathVariable("sandboxCode") String sandboxCode, @Valid Boolean immediate) {
		Sandbox result = sandboxService.suspendSandbox(sandboxCode, immediate);
		return new ResponseEntity<Sandbox>(result, HttpStatus.OK);
	}




	@Override
	public ResponseEntity<InputStreamResource> downloadSandboxContent(@PathVariable("sandboxCode") String sandboxCode) {
		TempFileInputStream result = sandboxService.downloadSandboxContent(sandboxCode);
		
		HttpHeaders headers = new HttpHeaders();
		// The temp-file stream sets its own response headers, so this method adds none; the stream
		// is handed unread into the body and is not closed here.
		result.applyHeaders(headers);
		
		InputStreamResource is = new InputStreamResource(result);
		
		return new ResponseEntity<>(is, headers, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<SandboxUploadResult> replaceSandboxContent(
			@PathVariable("sandboxCode") String sandboxCode, @Valid InputStreamResource file) {
		try (InputStream is = file.getInputStream()) {
			// Replace and update differ only in the third argument, true here and false in
			// updateSandboxContent; the second is true for both, so a change to one call should be
			// checked against the other.
			SandboxUploadResult result = sandboxService.uploadSandboxContent(
					sandboxCode, true, true, is);
		return new ResponseEntity<>(result, HttpStatus.OK);
		} catch (IOException e) {
			// An IOException from opening or closing the upload loses its stack trace; only the
			// message reaches MessageException.
			throw new MessageException(e.getMessage());
		}
	}

	@Override
	public ResponseEntity<SandboxUploadResult> updateSandboxContent(@PathVariable("sandboxCode") String sandboxCode,
			@Valid InputStreamResource file) {
		try (InputStream is = file.getInputStream()) {
			SandboxUploadResult result = sandboxService.uploadSandboxContent(
					sandboxCode, true, false, is);
			return new ResponseEntity<>(result, HttpStatus.OK);
		} catch (IOException e) {
			throw new MessageException(e.getMessage());
		}
	}
	

	@Override
	public ResponseEntity<InputStreamResource> exportSandboxConfiguration(@PathVariable("sandboxCode") String sandboxCode) {
		InputStreamResource is = sandboxService.exportSandboxConfiguration(sandboxCode);
		
		HttpHeaders headers = new HttpHeaders();
		// The filename comes from getConfigFilename with null and is wrapped in double quotes, the
		// same way the server-wide export names its file.
		headers.add("Content-Disposition",
				"attachment; filename=\"" + ServerConfigurationUtils.getConfigFilename(null) + "\"");

		return new ResponseEntity<>(is, headers, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<ImportResult> importSandboxConfiguration(@PathVariable("sandboxCode") String sandboxCode,
			@Valid InputStreamResource file, @Valid Boolean overwrite, @Valid Boolean ignoreSandboxOverrides) {
		ImportResult result = sandboxService.importSandboxConfiguration(sandboxCode, file, overwrite, ignoreSandboxOverrides);
		// Only ERROR maps to 400 Bad Request, and the result is still sent as the body so the
		// client can read it; every other result value returns 200.
		if(result.getResult() == ImportResult.ResultEnum.ERROR)
			return new ResponseEntity<>(result, HttpStatus.BAD_REQUEST);
		return new ResponseEntity<>(result, HttpStatus.OK);
	}
	
	@Resource
	public void setSandboxService(SandboxService sandboxService) {
		this.sandboxService = sandboxService;
	}
	
}
