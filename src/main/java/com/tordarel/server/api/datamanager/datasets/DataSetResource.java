/*
 * Reference to one data set under ROOT at the data set path with the given id, producing the
 * DataSet response whose self link is that URL and whose type is the simple class name.
 */
package com.tordarel.server.api.datamanager.datasets;

import com.tordarel.server.api.common.rest.ResourceReference;
import com.tordarel.server.api.datamanager.generated.v1.model.DataSet;

public class DataSetResource extends ResourceReference {

	private static final long serialVersionUid = 1L;

	public static final String DATA_SETS_PATH = "/data-sets";

	public static final String DATA_SET_TYPE_NAME = DataSet.class.getSimpleName();

	public DataSetResource(String id) {
		super(ROOT, DATA_SETS_PATH, id);
	}

	public DataSet buildDataSet() {
		DataSet result = new DataSet();

		result.setAtSelf(getUrl());
		result.setAtType(DATA_SET_TYPE_NAME);

		return result;
	}

}
