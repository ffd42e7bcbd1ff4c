/*
 * The contract for turning REST job configurations into Data App summaries and detailed form
 * descriptions.
 */
package com.tordarel.server.dataservice.dataapp;

import com.tordarel.server.dataservice.RestJobConfiguration;

import java.util.List;

public interface RestJobConverter {

	List<DataAppInfo> toSummaries(List<RestJobConfiguration> configs);
	
	List<RestJobDetail> toDetails(List<RestJobConfiguration> config);
	
	RestJobDetail toDetail(RestJobConfiguration config);
	
}
