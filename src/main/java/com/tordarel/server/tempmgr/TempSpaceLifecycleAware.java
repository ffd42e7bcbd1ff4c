package com.tordarel.server.tempmgr;

import com.tordarel.server.lifecycle.LifecycleAwareBase;
import com.tordarel.server.persistent.ServerTempSpace;
import com.tordarel.server.worker.commons.facade.api.Response;

import javax.annotation.Resource;

/**
 * Lifecycle hook of temp spaces, registered for {@link ServerTempSpace} among the local lifecycle
 * aware beans: when a temp space has been created (on this node or, through the cluster, on
 * another), the temp space manager of its node registers it in its cache.
 */
public class TempSpaceLifecycleAware extends LifecycleAwareBase<ServerTempSpace, Object> {

	private TempSpaceManager tempSpaceManager;

	@Override
	public Response<Object> created(ServerTempSpace tempSpace) {
		// Only creation is handled here; the manager's response is returned unchanged.
		return tempSpaceManager.tempSpaceCreated(tempSpace);
	}

	/**
	 * Must be injected before created() is called, since created() uses it without a null check.
	 */
	@Resource(name = "tempSpaceManager")
	public void setTempSpaceManager(TempSpaceManager tempSpaceManager) {
		this.tempSpaceManager = tempSpaceManager;
	}
}
