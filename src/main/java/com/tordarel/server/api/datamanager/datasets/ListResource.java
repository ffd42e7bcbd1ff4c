/*
 * Reference to the list endpoint under ROOT, with or without an id, that fills a ModelList or
 * ListCollection with its own URL as self link and the simple class name as type.
 */
package com.tordarel.server.api.datamanager.datasets;

import com.tordarel.server.api.common.rest.ResourceReference;
import com.tordarel.server.api.datamanager.generated.v1.model.ListCollection;
import com.tordarel.server.api.datamanager.generated.v1.model.ModelList;

public class ListResource extends ResourceReference {

	private static final long serialVersionUid = 1L;

	public static final String LIST_PATH = "/list";

	public static final String MODEL_LIST_TYPE_NAME = ModelList.class.getSimpleName();
	public static final String LIST_COLLECTION_TYPE_NAME = ListCollection.class.getSimpleName();

	public ListResource() {
		super(ROOT, LIST_PATH);
	}

	public ListResource(String id) {
		super(ROOT, LIST_PATH, id);
	}

	public ModelList buildModelList() {
		ModelList result = new ModelList();

		result.setAtSelf(getUrl());
		result.setAtType(MODEL_LIST_TYPE_NAME);

		return result;
	}

	/**
	 * Uses getUrl like buildModelList, so the self link depends on which constructor built this
	 * reference.
	 */
	public ListCollection buildListCollection() {
		ListCollection result = new ListCollection();

		result.setAtSelf(getUrl());
		result.setAtType(LIST_COLLECTION_TYPE_NAME);

		return result;
	}

}
