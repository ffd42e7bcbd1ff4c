/*
 * Exposes library operations over HTTP by passing each request's library code and flags to the
 * injected LibraryResource and wrapping its result in a ResponseEntity with a fixed status. Its
 * only state is that collaborator, which the container sets through setLibraryService; every
 * method reads it, so none works before injection. Only uploadLibrary does more than delegate: it
 * opens the uploaded file's stream, holds it open for the deploy call, and turns a read or close
 * failure into MessageException.
 */
package com.tordarel.server.api.rest.v1;

import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.rest.generated.v1.LibrariesApi;
import com.tordarel.server.api.rest.generated.v1.model.Execution;
import com.tordarel.server.api.rest.generated.v1.model.Library;
import com.tordarel.server.api.rest.generated.v1.model.LibraryCollection;
import com.tordarel.server.api.rest.generated.v1.model.Schedule;
import com.tordarel.server.api.rest.v1.library.LibraryResource;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("${openapi.cloverDX.base-path:/}")
public class LibrariesApiController implements LibrariesApi {

	/**
	 * Null until setLibraryService runs, then shared by all request methods, which keep no
	 * per-request state of their own.
	 */
	private LibraryResource libraryService;

	@Override
	public ResponseEntity<Schedule> createHealthCheckSchedule(String libraryCode) {
		Schedule result = libraryService.createHealthCheckSchedule(libraryCode);
		// 201 Created because the call makes a new schedule; the body is the schedule exactly as
		// the service returns it.
		return new ResponseEntity<>(result, HttpStatus.CREATED);
	}
	
	@Override
	public ResponseEntity<Void> deleteLibrary(String libraryCode) {
		libraryService.deleteLibrary2(libraryCode);
		// 204 No Content with an empty body; any failure comes only from an exception thrown by
		// deleteLibrary2.
		return new ResponseEntity<>(HttpStatus.NO_CONTENT);
	}
	
	@Override
	public ResponseEntity<Library> disableLibrary(String libraryCode) {
		return ResponseEntity.ok(libraryService.setLibraryEnabled(libraryCode, false));
	}

	@Override
	public ResponseEntity<Library> enableLibrary(String libraryCode) {
		return ResponseEntity.ok(libraryService.setLibraryEnabled(libraryCode, true));
	}

	@Override
	public ResponseEntity<LibraryCollection> getAllLibraries() {
		LibraryCollection result = libraryService.listLibraries();
		return new ResponseEntity<>(result, HttpStatus.OK);
	}
	
	@Override
	public ResponseEntity<Library> getLibrary(String libraryCode) {
		Library result = libraryService.getLibrary(libraryCode);
		return new ResponseEntity<>(result, HttpStatus.OK);
	}
	
	@Override
	public ResponseEntity<Execution> initializeLibrary(String libraryCode) {
		Execution result = libraryService.initializeLibrary(libraryCode);
		return new ResponseEntity<>(result, HttpStatus.CREATED);
	}

	@Override
	public ResponseEntity<Void> runHealthCheckSchedule(String libraryCode, @Valid Boolean wait) {
		libraryService.runHealthCheckSchedule(libraryCode, wait);
		// 202 Accepted is returned whatever wait holds, so the status code never tells the client
		// whether the run finished.
		return new ResponseEntity<>(HttpStatus.ACCEPTED);
	}

	@Override
	public ResponseEntity<Library> uploadLibrary(
			@Valid InputStreamResource file, @Valid String libraryCode, @Valid String newCode, @Valid Boolean overwrite,
			@Valid Boolean enable, @Valid Boolean force) {
		// try-with-resources closes the stream once deployLibrary returns or throws, so the
		// service must read all it needs inside the call; an InputStreamResource gives out its
		// stream only once, so the file cannot be reread here.
		try (InputStream is = file.getInputStream()) {
			Library result = libraryService.deployLibrary(is, libraryCode, newCode, overwrite, enable, force);
			return new ResponseEntity<>(result, HttpStatus.CREATED);
		} catch (IOException e1) {
			// Only an IOException from opening or closing the stream is converted; its message is
			// kept, but the original exception is not attached as a cause.
			throw new MessageException(e1.getMessage());
		}
	}

	@Override
	public ResponseEntity<Library> updateLibrary(String libraryCode, @Valid Library library) {
		Library result = libraryService.updateLibrary2(libraryCode, library);
		return new ResponseEntity<>(result, HttpStatus.OK);
	}
	
	@Resource
	public void setLibraryService(LibraryResource libraryService) {
		this.libraryService = libraryService;
	}
	
}
