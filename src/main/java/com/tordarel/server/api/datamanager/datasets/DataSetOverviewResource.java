/*
 * Reference to the data set overview endpoint under ROOT, built either for the whole collection
 * without an id or for one data set with an id, and builder of the matching response objects with
 * their self link and type name.
 */
package com.tordarel.server.api.datamanager.datasets;

import com.tordarel.server.api.common.rest.ResourceReference;
import com.tordarel.server.api.datamanager.generated.v1.model.DataSetOverview;
import com.tordarel.server.api.datamanager.generated.v1.model.DataSetOverviewCollection;

public class DataSetOverviewResource extends ResourceReference {

	private static final long serialVersionUid = 1L;

	public static final String OVERVIEW_PATH = "/data-sets-overview";
	public static final String OVERVIEW_TYPE_NAME = DataSetOverview.class.getSimpleName();
	public static final String OVERVIEW_COLLECTION_TYPE_NAME = DataSetOverviewCollection.class.getSimpleName();

	public DataSetOverviewResource() {
		super(ROOT, OVERVIEW_PATH);
	}

	public DataSetOverviewResource(String id) {
		super(ROOT, OVERVIEW_PATH, id);
	}

	public DataSetOverview buildOverview() {
		DataSetOverview result = new DataSetOverview();

		// the overview points to the data set resource itself
		result.setAtSelf(new DataSetResource(getId()).getUrl());
		result.setAtType(OVERVIEW_TYPE_NAME);

		return result;
	}

	public DataSetOverviewCollection buildOverviewCollection() {
		DataSetOverviewCollection result = new DataSetOverviewCollection();

		// The collection links to its own URL prefix, unlike a single overview, which links to the
		// data set resource.
		result.setAtSelf(getUrlPrefix());
		result.setAtType(OVERVIEW_COLLECTION_TYPE_NAME);

		return result;
	}

}
