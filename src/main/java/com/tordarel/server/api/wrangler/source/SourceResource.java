package com.tordarel.server.api.wrangler.source;

import com.tordarel.server.api.common.rest.ResourceReference;
import com.tordarel.server.api.wrangler.generated.v1.model.ConnectorSource;
import com.tordarel.server.api.wrangler.generated.v1.model.FileSource;
import com.tordarel.server.api.wrangler.generated.v1.model.Source;
import com.tordarel.server.api.wrangler.generated.v1.model.SourceCollection;
import com.tordarel.server.api.wrangler.generated.v1.model.SourceType;
import com.tordarel.server.api.wrangler.session.WorkspaceResource;

/**
 * REST resource path reference for sources.
 * 
 */
public class SourceResource extends ResourceReference {

	private static final long serialVersionUID = 1L;

	/**
	 * Root for sources resources.
	 */
	public static final String SOURCES_PATH = "/sources";

	/**
	 * Type names come from the model classes' simple names, so renaming a model class changes the
	 * type string written to every instance.
	 */
	public static final String SOURCE_TYPE = Source.class.getSimpleName();
	public static final String FILE_SOURCE_TYPE = FileSource.class.getSimpleName();
	public static final String CONNECTOR_SOURCE_TYPE = ConnectorSource.class.getSimpleName();
	public static final String SOURCE_COLLECTION_TYPE = SourceCollection.class.getSimpleName();
	
	/**
	 * Creates a source resource root.
	 *
	 */
	public SourceResource() {
		super(ROOT, SOURCES_PATH);
	}
	
	/**
	 * Creates sources resource in the sandbox.
	 *
	 * @param sandbox identifier of the sandbox
	 */
	public SourceResource(String sandbox) {
		super(new WorkspaceResource(sandbox), SOURCES_PATH);
	}
	
	/**
	 * Creates a source resource reference for a specific source in the sandbox.
	 *
	 * @param sandbox identifier of the sandbox
	 * @param id identifier of the source
	 */
	public SourceResource(String sandbox, String id) {
		super(new WorkspaceResource(sandbox), SOURCES_PATH, id);
	}
	
	/**
	 * Creates a new file source instance with filled resource properties.
	 * 
	 * @return file source instance
	 */
	public FileSource newFileSource() {
		FileSource source = new FileSource();
		// The self link and id come from this reference, so it should be built with the sandbox
		// and id constructor; a collection reference would give an item with no id.
		source.setAtSelf(getUrl());
		source.setAtType(FILE_SOURCE_TYPE);
		source.setId(getId());
		// The source type must match the concrete class, since target conversion in this package
		// checks both the enum and the instanceof.
		source.setSourceType(SourceType.FILE);
		return source;
	}

	/**
	 * Creates a new connector source instance with filled resource properties.
	 * 
	 * @return connector source instance
	 */
	public ConnectorSource newConnectorSource() {
		ConnectorSource source = new ConnectorSource();
		source.setAtSelf(getUrl());
		source.setAtType(CONNECTOR_SOURCE_TYPE);
		source.setId(getId());
		source.setSourceType(SourceType.DATACONNECTOR);
		return source;
	}
	
	/**
	 * Creates a new source collection instance with filled resource properties.
	 * 
	 * @return source collection instance
	 */
	public SourceCollection newSourceCollection() {
		SourceCollection collection = new SourceCollection();
		// A collection points at the URL prefix rather than a single item URL and carries no id.
		collection.setAtSelf(getUrlPrefix());
		collection.setAtType(SOURCE_COLLECTION_TYPE);
		return collection;
	}

}
