/*
 * Answers the Wrangler's metadata autodetection requests by forwarding each source and metadata
 * name to the local worker's API and returning that result unchanged. The worker manager must be
 * injected through setWorkerManager before either detection method runs.
 */
package com.tordarel.server.wrangler;

import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.worker.WorkerManager;
import com.tordarel.server.worker.errors.WorkerShutdownException;

import javax.annotation.Resource;

import org.jetel.metadata.DataRecordMetadata;
import org.jetel.wrangler.WranglerMetadataProvider;
import org.jetel.wrangler.job.model.source.WSource;
import org.jetel.wrangler.metadata.DetectedMetadata;

/**
 * Server-side variant of {@link WranglerMetadataProvider}.
 * 
 */
public class ServerMetadataProvider extends WranglerMetadataProvider {

	public static final String PROVIDER_NAME = "serverMetadataProvider";

	private WorkerManager workerManager;

	@Override
	public DetectedMetadata autodetectMetadataForNewSource(WSource source, String metadataName) {
		try {
			return workerManager.getLocalWorkerApi().detectMetadataForNewSource(source, metadataName);
		} catch (WorkerShutdownException e) {
			// A worker shutdown is rethrown as CloverServerException; because neither method
			// declares a checked exception, it reaches callers unchecked.
			throw new CloverServerException(e);
		}
	}

	@Override
	public DataRecordMetadata autodetectMetadataForGraph(WSource source, String metadataName) {
		// Takes the same path as new-source detection, but asks the worker for graph record
		// metadata instead of detected metadata.
		try {
			return workerManager.getLocalWorkerApi().detectMetadataForGraph(source, metadataName);
		} catch (WorkerShutdownException e) {
			throw new CloverServerException(e);
		}
	}

	@Resource
	public void setWorkerManager(WorkerManager workerManager) {
		this.workerManager = workerManager;
	}
	
}
