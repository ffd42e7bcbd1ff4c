/*
 * Extends the REST object mapper with named subtypes, so Jackson can pick the concrete source,
 * target, file-properties and stage-element class from a type id in the JSON. The ids are the
 * string values of SourceType, TargetType, FileFormat and StageElementType. Changing one of those
 * values therefore changes which JSON is accepted and what id is written.
 */
package com.tordarel.server.api.wrangler.controllers;

import com.tordarel.server.api.rest.RestObjectMapper;
import com.tordarel.server.api.wrangler.generated.v1.model.ConnectorSource;
import com.tordarel.server.api.wrangler.generated.v1.model.ConnectorTarget;
import com.tordarel.server.api.wrangler.generated.v1.model.CsvFileSourceProperties;
import com.tordarel.server.api.wrangler.generated.v1.model.CsvFileTargetProperties;
import com.tordarel.server.api.wrangler.generated.v1.model.ExcelFileSourceProperties;
import com.tordarel.server.api.wrangler.generated.v1.model.ExcelFileTargetProperties;
import com.tordarel.server.api.wrangler.generated.v1.model.FileFormat;
import com.tordarel.server.api.wrangler.generated.v1.model.FileSource;
import com.tordarel.server.api.wrangler.generated.v1.model.FileTarget;
import com.tordarel.server.api.wrangler.generated.v1.model.SourceType;
import com.tordarel.server.api.wrangler.generated.v1.model.StageElementType;
import com.tordarel.server.api.wrangler.generated.v1.model.Step;
import com.tordarel.server.api.wrangler.generated.v1.model.StepGroup;
import com.tordarel.server.api.wrangler.generated.v1.model.TargetType;
import com.fasterxml.jackson.databind.jsontype.NamedType;

public class SourceTargetObjectMapper extends RestObjectMapper {

	private static final long serialVersionUID = 6537853274709714412L;

	public SourceTargetObjectMapper() {
		// Runs the RestObjectMapper setup first, so the subtypes are added on top of its
		// configuration.
		super();
		// The CSV and Excel ids each map to both a source and a target properties class. Jackson
		// only matches registered subtypes that are assignable to the declared base type, so this
		// works only while the two properties classes are reached through different base types.
		registerSubtypes(
	            new NamedType(FileSource.class, SourceType.FILE.getValue()),
	            new NamedType(CsvFileSourceProperties.class, FileFormat.CSV.getValue()),
	            new NamedType(ExcelFileSourceProperties.class, FileFormat.EXCEL.getValue()),
	            new NamedType(ConnectorSource.class, SourceType.DATACONNECTOR.getValue()),
	            new NamedType(FileTarget.class, TargetType.FILE.getValue()),
	            new NamedType(CsvFileTargetProperties.class, FileFormat.CSV.getValue()),
	            new NamedType(ExcelFileTargetProperties.class, FileFormat.EXCEL.getValue()),
	            new NamedType(ConnectorTarget.class, TargetType.DATACONNECTOR.getValue()),
	            new NamedType(Step.class, StageElementType.STEP.getValue()),
	            new NamedType(StepGroup.class, StageElementType.GROUP.getValue())
	            );
	}

}
