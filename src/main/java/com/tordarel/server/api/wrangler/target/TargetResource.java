package com.tordarel.server.api.wrangler.target;

import com.tordarel.server.api.common.rest.ResourceReference;
import com.tordarel.server.api.wrangler.generated.v1.model.ConnectorTarget;
import com.tordarel.server.api.wrangler.generated.v1.model.FileTarget;
import com.tordarel.server.api.wrangler.generated.v1.model.Target;
import com.tordarel.server.api.wrangler.generated.v1.model.TargetCollection;
import com.tordarel.server.api.wrangler.generated.v1.model.TargetType;
import com.tordarel.server.api.wrangler.session.WorkspaceResource;

/**
 * REST resource path reference for targets.
 * 
 */
public class TargetResource extends ResourceReference {

	private static final long serialVersionUID = 1L;

	/**
	 * Root for targets resources.
	 */
	public static final String TARGETS_PATH = "/targets";

	/**
	 * Type names come from the model classes' simple names, so renaming a model class changes the
	 * type string written to every instance.
	 */
	public static final String TARGET_TYPE = Target.class.getSimpleName();
	public static final String FILE_TARGET_TYPE = FileTarget.class.getSimpleName();
	public static final String CONNECTOR_TARGET_TYPE = ConnectorTarget.class.getSimpleName();
	public static final String TARGET_COLLECTION_TYPE = TargetCollection.class.getSimpleName();
	
	/**
	 * Creates a target resource root.
	 *
	 */
	public TargetResource() {
		super(ROOT, TARGETS_PATH);
	}
	
	/**
	 * Creates targets resource in the sandbox.
	 *
	 * @param sandbox identifier of the sandbox
	 */
	public TargetResource(String sandbox) {
		super(new WorkspaceResource(sandbox), TARGETS_PATH);
	}
	
	/**
	 * Creates a target resource reference for a specific target in the sandbox.
	 *
	 * @param sandbox identifier of the sandbox
	 * @param id identifier of the target
	 */
	public TargetResource(String sandbox, String id) {
		super(new WorkspaceResource(sandbox), TARGETS_PATH, id);
	}
	
	/**
	 * Creates a new file target instance with filled resource properties.
	 * 
	 * @return file target instance
	 */
	public FileTarget newFileTarget() {
		FileTarget target = new FileTarget();
		// The self link and id come from this reference, so it should be built with the sandbox
		// and id constructor; a collection reference would give an item with no id.
		target.setAtSelf(getUrl());
		target.setAtType(FILE_TARGET_TYPE);
		target.setId(getId());
		// TargetService.toWranglerTarget only accepts a FILE type paired with a FileTarget
		// instance, so the enum and the class must stay in step.
		target.setTargetType(TargetType.FILE);
		return target;
	}
	
	/**
	 * Creates a new connector target instance with filled resource properties.
	 * 
	 * @return connector target instance
	 */
	public ConnectorTarget newConnectorTarget() {
		ConnectorTarget target = new ConnectorTarget();
		target.setAtSelf(getUrl());
		target.setAtType(CONNECTOR_TARGET_TYPE);
		target.setId(getId());
		target.setTargetType(TargetType.DATACONNECTOR);
		return target;
	}
	
	/**
	 * Creates a new target collection instance with filled resource properties.
	 * 
	 * @return target collection instance
	 */
	public TargetCollection newTargetCollection() {
		TargetCollection collection = new TargetCollection();
		// A collection points at the URL prefix rather than a single item URL and carries no id.
		collection.setAtSelf(getUrlPrefix());
		collection.setAtType(TARGET_COLLECTION_TYPE);
		return collection;
	}

}
